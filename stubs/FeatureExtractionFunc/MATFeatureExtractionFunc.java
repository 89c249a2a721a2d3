/*
 * Stand-in for the MATLAB Compiler SDK component FeatureExtractionFunc, which runs only in the
 * MATLAB Runtime. A seed is a voxel brighter than every other voxel of its box, the box lying
 * wholly inside the stack; its feature is the intensities of that box. The smoothing, k,
 * misalignment and mesh arguments go unread.
 */
package FeatureExtractionFunc;

import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWNumericArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MATFeatureExtractionFunc {

	/*
	 * pixels is W x H x Z, voxel (x,y,z) at x + W*y + W*H*z; windowSize is the box's half size in
	 * x, y and z. Returns the N x 3 seed locations, 1-based (row, column, slice) = (y, x, z),
	 * brightest first, at most maxNFeatures, and their N x F features.
	 */
	public Object[] FeatureExtractionFunc(int nargout, MWNumericArray pixels, MWNumericArray windowSize,
			int smooth3BoxSize, double k, MWNumericArray expectedMisalignment, int maxNFeatures, MWNumericArray mesh) {
		int[] dims = pixels.getDimensions();
		double[] voxels = pixels.getDoubleData();
		double[] window = windowSize.getDoubleData();
		int[] half = {(int) window[0], (int) window[1], (int) window[2]};
		int depth = dims.length > 2 ? dims[2] : 1;
		int width = (2 * half[0] + 1) * (2 * half[1] + 1) * (2 * half[2] + 1);

		List<int[]> seeds = new ArrayList<int[]>();
		List<double[]> boxes = new ArrayList<double[]>();
		for (int z = half[2]; z < depth - half[2]; z++) {
			for (int y = half[1]; y < dims[1] - half[1]; y++) {
				for (int x = half[0]; x < dims[0] - half[0]; x++) {
					double[] box = box(voxels, dims, x, y, z, half, width);
					if (isStrictMaximum(box)) {
						seeds.add(new int[]{x, y, z, seeds.size()});
						boxes.add(box);
					}
				}
			}
		}
		seeds.sort(Comparator.comparingDouble((int[] seed) -> -boxes.get(seed[3])[width / 2]));

		int n = Math.min(seeds.size(), maxNFeatures);
		double[] locations = new double[n * 3];
		double[] features = new double[n * width];
		for (int i = 0; i < n; i++) {
			int[] seed = seeds.get(i);
			locations[i] = seed[1] + 1;
			locations[i + n] = seed[0] + 1;
			locations[i + 2 * n] = seed[2] + 1;
			double[] box = boxes.get(seed[3]);
			for (int j = 0; j < width; j++) {
				features[i + n * j] = box[j];
			}
		}
		return new Object[]{MWNumericArray.newInstance(new int[]{n, 3}, locations, MWClassID.DOUBLE),
				MWNumericArray.newInstance(new int[]{n, width}, features, MWClassID.DOUBLE)};
	}

	// The intensities of the box around (x,y,z), x running fastest; the centre is the middle one.
	private static double[] box(double[] voxels, int[] dims, int x, int y, int z, int[] half, int width) {
		double[] box = new double[width];
		int j = 0;
		for (int dz = -half[2]; dz <= half[2]; dz++) {
			for (int dy = -half[1]; dy <= half[1]; dy++) {
				for (int dx = -half[0]; dx <= half[0]; dx++) {
					box[j++] = voxels[(x + dx) + dims[0] * (y + dy) + dims[0] * dims[1] * (z + dz)];
				}
			}
		}
		return box;
	}

	private static boolean isStrictMaximum(double[] box) {
		for (int j = 0; j < box.length; j++) {
			if (j != box.length / 2 && box[j] >= box[box.length / 2]) {
				return false;
			}
		}
		return true;
	}
}

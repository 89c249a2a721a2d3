/*
 * Stand-in for the MATLAB Compiler SDK component Stitching_3D_Func, which runs only in the MATLAB
 * Runtime. It pairs the seeds of two stacks that are each other's nearest in feature space and
 * keeps the pairs that agree with the median displacement. Only the error distance and the
 * number of matches are read of the matching parameters.
 */
package Stitching_3D_Func;

import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWNumericArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class MATStitching_3D_Func {

	/*
	 * Returns the K x 6 matches (source row, column, slice, then target row, column, slice, each in
	 * its own stack), best first, at most maxNumMatches, whose global displacement lies within
	 * maxErrorDistance of the median displacement of all pairs; and that median, 1 x 3.
	 */
	public Object[] Stitching_3D_Func(int nargout, int sourceId, int targetId, MWNumericArray positions,
			MWNumericArray sourceLocations, MWNumericArray sourceFeatures, MWNumericArray targetLocations,
			MWNumericArray targetFeatures, int transformation, int paramsFMDT, Object paramsC1, Object paramsC2,
			double mu, double numRandPoints, double maxNumSamples, double maxNumMatches, double maxErrorDistance,
			double inlierRatio, MWNumericArray nxyz, double affine) throws MWException {
		List<double[]> pairs = new ArrayList<double[]>();
		for (MWNumericArray input: new MWNumericArray[]{sourceLocations, sourceFeatures, targetLocations, targetFeatures}) {
			if (input == null || input.getDimensions()[0] == 0) {
				return result(pairs, null);
			}
		}
		if (sourceFeatures.getDimensions()[1] != targetFeatures.getDimensions()[1]) {
			throw new MWException("Feature widths differ: " + sourceFeatures.getDimensions()[1] + " and " + targetFeatures.getDimensions()[1]);
		}

		double[][] source = rows(sourceFeatures), target = rows(targetFeatures);
		double[][] sourceSeeds = rows(sourceLocations), targetSeeds = rows(targetLocations);
		double[][] position = rows(positions);
		int[] sourceNearest = nearest(source, target), targetNearest = nearest(target, source);
		// A pair holds the source location, the target location, the global displacement and the
		// feature distance.
		for (int i = 0; i < source.length; i++) {
			int j = sourceNearest[i];
			if (targetNearest[j] == i) {
				double[] pair = new double[10];
				for (int d = 0; d < 3; d++) {
					pair[d] = sourceSeeds[i][d];
					pair[3 + d] = targetSeeds[j][d];
					pair[6 + d] = position[targetId - 1][d] + targetSeeds[j][d] - position[sourceId - 1][d] - sourceSeeds[i][d];
				}
				pair[9] = distance(source[i], target[j]);
				pairs.add(pair);
			}
		}

		double[] median = new double[3];
		for (int d = 0; d < 3; d++) {
			double[] values = new double[pairs.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = pairs.get(i)[6 + d];
			}
			Arrays.sort(values);
			median[d] = (values[(values.length - 1) / 2] + values[values.length / 2]) / 2;
		}
		List<double[]> matches = new ArrayList<double[]>();
		for (double[] pair: pairs) {
			if (distance(Arrays.copyOfRange(pair, 6, 9), median) <= maxErrorDistance) {
				matches.add(pair);
			}
		}
		matches.sort(Comparator.comparingDouble((double[] pair) -> pair[9]));
		return result(matches.subList(0, (int) Math.min(matches.size(), maxNumMatches)), median);
	}

	private static Object[] result(List<double[]> matches, double[] median) {
		int k = matches.size();
		double[] data = new double[k * 6];
		for (int i = 0; i < k; i++) {
			for (int j = 0; j < 6; j++) {
				data[i + k * j] = matches.get(i)[j];
			}
		}
		return new Object[]{MWNumericArray.newInstance(new int[]{k, 6}, data, MWClassID.DOUBLE),
				median == null ? new MWNumericArray() : MWNumericArray.newInstance(new int[]{1, 3}, median, MWClassID.DOUBLE)};
	}

	// The rows of a column-major array.
	private static double[][] rows(MWNumericArray array) {
		double[] data = array.getDoubleData();
		int[] dims = array.getDimensions();
		double[][] rows = new double[dims[0]][dims[1]];
		for (int i = 0; i < dims[0]; i++) {
			for (int j = 0; j < dims[1]; j++) {
				rows[i][j] = data[i + dims[0] * j];
			}
		}
		return rows;
	}

	// For each row of from, the index of its nearest row of to.
	private static int[] nearest(double[][] from, double[][] to) {
		int[] nearest = new int[from.length];
		for (int i = 0; i < from.length; i++) {
			for (int j = 1; j < to.length; j++) {
				if (distance(from[i], to[j]) < distance(from[i], to[nearest[i]])) {
					nearest[i] = j;
				}
			}
		}
		return nearest;
	}

	private static double distance(double[] a, double[] b) {
		double sum = 0;
		for (int i = 0; i < a.length; i++) {
			sum += (a[i] - b[i]) * (a[i] - b[i]);
		}
		return Math.sqrt(sum);
	}
}

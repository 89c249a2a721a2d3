/*
 * Stand-in for the MATLAB Compiler SDK component OverlapRegion1, which runs only in the MATLAB
 * Runtime. It keeps the seeds of one stack that lie inside the box it shares with another.
 */
package OverlapRegion1;

import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWNumericArray;

import java.util.ArrayList;
import java.util.List;

public class Class4 {

	/*
	 * positions (row, column, slice offsets) and sizes (rows, columns, slices) have one row a stack
	 * id. Returns the locations, and their feature rows, whose global position (stack position +
	 * location) lies inside the box that stacks stackId and otherId share. The last argument goes
	 * unread.
	 */
	public Object[] OverlapRegion1(int nargout, int stackId, double otherId, Object locations, Object features,
			MWNumericArray positions, MWNumericArray sizes, int mode) {
		double[] position = positions.getDoubleData();
		double[] size = sizes.getDoubleData();
		int stacks = positions.getDimensions()[0];
		int a = stackId - 1, b = (int) otherId - 1;
		MWNumericArray mwLocations = (MWNumericArray) locations;
		double[] location = mwLocations.getDoubleData();
		int n = mwLocations.getDimensions()[0];

		List<Integer> kept = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) {
			boolean inside = true;
			for (int d = 0; d < 3; d++) {
				double low = Math.max(position[a + stacks * d], position[b + stacks * d]) + 1;
				double high = Math.min(position[a + stacks * d] + size[a + stacks * d], position[b + stacks * d] + size[b + stacks * d]);
				double global = position[a + stacks * d] + location[i + n * d];
				inside = inside && low <= global && global <= high;
			}
			if (inside) {
				kept.add(i);
			}
		}
		return new Object[]{rows(mwLocations, kept), rows((MWNumericArray) features, kept)};
	}

	private static MWNumericArray rows(MWNumericArray array, List<Integer> rows) {
		double[] data = array.getDoubleData();
		int n = array.getDimensions()[0], columns = array.getDimensions()[1];
		double[] result = new double[rows.size() * columns];
		for (int i = 0; i < rows.size(); i++) {
			for (int j = 0; j < columns; j++) {
				result[i + rows.size() * j] = data[rows.get(i) + n * j];
			}
		}
		return MWNumericArray.newInstance(new int[]{rows.size(), columns}, result, MWClassID.DOUBLE);
	}
}

/*
 * Stand-in for the MATLAB Runtime's javabuilder MWNumericArray (javabuilder.jar can't be had
 * here): a MATLAB numeric array, its data held in MATLAB's column-major order.
 */
package com.mathworks.toolbox.javabuilder;

public class MWNumericArray {

	private final int[] dimensions;
	private final double[] data;

	// The empty MATLAB array, 0x0.
	public MWNumericArray() {
		this(new int[]{0, 0}, new double[0]);
	}

	private MWNumericArray(int[] dimensions, double[] data) {
		this.dimensions = dimensions;
		this.data = data;
	}

	// data is column-major: a double[], or a byte[] whose values are read unsigned.
	public static MWNumericArray newInstance(int[] dimensions, Object data, MWClassID classId) {
		double[] values;
		if (data instanceof byte[]) {
			byte[] bytes = (byte[]) data;
			values = new double[bytes.length];
			for (int i = 0; i < bytes.length; i++) {
				values[i] = bytes[i] & 0xff;
			}
		} else {
			values = ((double[]) data).clone();
		}
		return new MWNumericArray(dimensions.clone(), values);
	}

	public double[] getDoubleData() {
		return data.clone();
	}

	// MATLAB rounds when it converts to integers.
	public int[] getIntData() {
		int[] values = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			values[i] = (int) Math.round(data[i]);
		}
		return values;
	}

	public int[] getDimensions() {
		return dimensions.clone();
	}
}

/*
 * Stand-in for the MATLAB Runtime's javabuilder MWCharArray (javabuilder.jar can't be had here):
 * a MATLAB char array that holds the strings it is built from.
 */
package com.mathworks.toolbox.javabuilder;

public class MWCharArray {

	private final Object data;

	public MWCharArray(Object data) {
		this.data = data;
	}
}

/*
 * Stand-in for the MATLAB Runtime's javabuilder MWClassID (javabuilder.jar can't be had here):
 * the MATLAB classes that this project asks for.
 */
package com.mathworks.toolbox.javabuilder;

public enum MWClassID {
	DOUBLE, UINT8
}

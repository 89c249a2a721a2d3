/*
 * Stand-in for the MATLAB Runtime's javabuilder MWException (javabuilder.jar can't be had here):
 * what a MATLAB function throws when it fails.
 */
package com.mathworks.toolbox.javabuilder;

public class MWException extends Exception {

	public MWException(String message) {
		super(message);
	}
}

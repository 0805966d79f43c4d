package com.evnoza.arnold.framework.impl;

/**
 * This class represents an exception
 * which is raised if an error occurs
 * with shader
 */
public class ShaderException extends Exception {
	public ShaderException(String message) {
		super(message);
	}
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after class changes.
	 */
	public static final long serialVersionUID = -3188467655019430161L;
}

/*
 * Defines option matcher kinds, each tied to a fixed integer weight that toInt returns.
 */
package com.telmerex.dynamiccontent.publication.resolver;

public enum OptionMatcherType {
	PROTOCOL (1),
	DOMAIN(10000),
	PORT(1000),
	PATH_BEGINNING(5000),
	PATH_SUB_OF_ROOT(10);

	
	private final int weight;

	private OptionMatcherType(int weight) {
		this.weight = weight;
	}

	public int toInt() {
		return this.weight;
	}
	
	/**
	 * Returns 5000, the PATH_BEGINNING weight; PROTOCOL, PORT and PATH_SUB_OF_ROOT weigh less.
	 */
	public static int getLowerMatch(){
		return PATH_BEGINNING.weight;
	}
}

/*
 * A name/value pair that sorts by name and then by value. Two pairs are equal when both fields
 * match, and hashCode mixes the same two fields. Name and value must be non-null for comparing,
 * equality and hashing.
 */
package com.obdavio.android.model;

import java.io.Serializable;

public final class Parameter implements Serializable, Comparable {
    private String name;
    private String value;
    
    public Parameter() {}

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }
    
    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }

    public final int compareTo(Object o) {
        Parameter that = (Parameter) o;
        
        // For example, (a,2) sorts before (b,1) because the name decides first, and (a,1) sorts
        // before (a,2).
        int result = name.compareTo(that.name);

        return result == 0 ? value.compareTo(that.value) : result;
    }

    @Override
	public final boolean equals(Object o) {
    	if (o == null) {
            return false;
        }
    	
    	if (this == o) {
            return true;
        }

    	if (o instanceof Parameter) {
            final Parameter that = (Parameter) o;
            
            return name.equals(that.name) && value.equals(that.value);
        }

        return false;
    }

    @Override
	public final int hashCode() {
        // Uses the same fields as equals, so equal pairs always hash alike.
        return 31 * name.hashCode() + value.hashCode();
    }

    @Override
	public final String toString() {
        return "Parameter [name=" + name + ", value=" + value + "]";
    }
}

// Stand-in for outside code: engine plumbing. The placeholder a new Row holds in a column whose values come
// from a sequence generator; rows that copy it share it, and the engine replaces every reference by one value.
package com.adventnet.persistence;

public final class UniqueValueHolder {
    private final String generatorName;
    private Object value;

    public UniqueValueHolder(String generatorName) {
        this.generatorName = generatorName;
    }

    /** Generates the value on first use (sequence generator of the name, on the calling thread). */
    synchronized Object generate() throws DataAccessException {
        if (value == null) {
            value = DataAccess.nextGeneratedValue(generatorName);
        }
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "<" + generatorName + ">" : String.valueOf(value);
    }
}

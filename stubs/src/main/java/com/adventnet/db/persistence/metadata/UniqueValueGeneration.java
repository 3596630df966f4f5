// Stand-in for outside code: marks a column whose values come from a named sequence generator.
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration {
    private String generatorName;

    public UniqueValueGeneration(String generatorName) {
        this.generatorName = generatorName;
    }

    public String getGeneratorName() {
        return generatorName;
    }

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }
}

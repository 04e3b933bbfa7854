package com.zenrelor.agent.sap.start;

record VersionsPair (String actualVersion, String expectedVersion) {


    /**
     * Checks if actualVersion is compatible with the expectedVersion.
     *<pre>
     * Versions are compared as major.minor.patch.
     *
     * Different major versions => INCOMPATIBLE
     * Same major, actual minor.patch >= expected minor.patch => COMPATIBLE
     * Same major, actual minor.patch < expected minor.patch => BASIC_COMPLIANT
     * Unparseable versions => INCOMPATIBLE
     *</pre>
     * @return compatibility of actual and expected versions
     */
    public Compatibility compatibility() {
        try {
            // Splits on any non-digit, at most four parts, so a suffix stays in the fourth part.
            // "3.1.13-beta" gives [3, 1, 13, "beta"]. "3.1" has too few parts and "3..1" an empty
            // one, so both end as INCOMPATIBLE.
            String[] actual = actualVersion.split("\\D", 4);
            String[] expected = expectedVersion.split("\\D", 4);
            int aMajor = Integer.parseInt(actual[0]);
            int aMinor = Integer.parseInt(actual[1]);
            int aPatch = Integer.parseInt(actual[2]);

            int eMajor = Integer.parseInt(expected[0]);
            int eMinor = Integer.parseInt(expected[1]);
            int ePatch = Integer.parseInt(expected[2]);

            // With expected 3.1.13: actual 3.2.0 is COMPATIBLE, 3.1.12 is BASIC_COMPLIANT, and
            // 4.0.0 is INCOMPATIBLE.
            if (aMajor == eMajor && (aMinor > eMinor || (aMinor == eMinor && aPatch >= ePatch))) {
                return Compatibility.COMPATIBLE;
            } else if (aMajor == eMajor) {
                return Compatibility.BASIC_COMPLIANT;
            } else {
                return Compatibility.INCOMPATIBLE;
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            return Compatibility.INCOMPATIBLE;
        }
    }
}

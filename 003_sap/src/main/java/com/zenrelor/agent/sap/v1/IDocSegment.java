package com.zenrelor.agent.sap.v1;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * SEGMENTTYP: Type of segment (key, identifier)
 * SEGMENTDEF: Number of this segment definition
 * QUALIFIER: Qualifier of a segment type
 * PARSEG: Type of Superordinate Segment
 * PARPNO: Number of Superior Segment in File
 * PARFLG: HLEVEL of parent segment
 * MUSTFL: whether the segment is mandatory
 * OCCMAX: Maximum number of occurrence
 */
@Deprecated(forRemoval = true)
public class IDocSegment {
    public int NR;
    /**
     * Public fields are written under their own names. Renaming one changes the JSON key.
     */
    @JsonProperty("name")
    public String SEGMENTTYP;
    public String SEGMENTDEF;
    public String QUALIFIER;

    public int SEGLEN;
    public String PARSEG;
    public int PARPNO;
    public String PARFLG;
    public String controlSeg;
    public String MUSTFL;
    public boolean required;
    public String OCCMAX;

    /**
     * SEGMENTTYP is written as "name" and jsonType as "type".
     */
    @JsonProperty("type")
    public String jsonType;
}

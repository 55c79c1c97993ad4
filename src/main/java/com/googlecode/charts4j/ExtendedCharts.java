package com.googlecode.charts4j;

/**
 * Extended charts implement this interface to offer
 * a method for shrinking their GET request length.
 * To do so many ExtendedCharts rely on DataEncodings
 * with less redundant characters.
 * Moreover Charts 3D and splines can easily be appended
 * to the request.
 * 
 */
public interface ExtendedCharts {

    /**
     * Creates an URL for the current state of this Object.
     * 
     * @return the URL
     */
    public String getURLString();

    /**
     * Creates an URL for the current state of this Object
     * - which is safe to use in HTML.
     * 
     * @return the URL
     */
    public String getURLForHTML();

    /**
     * Allows to set the maximum length a request is allowed
     * to have. If exceeded the charts will switch to the
     * simple data encoding.
     * 
     * @param limitLength the maximum request length
     */
    public void setLimitLength(int limitLength);

}

/*
 * Checked exception the request managers throw when a required argument is missing.
 */
package com.dalnonor.wish.http;

public class ParamsException extends Exception
{
    private static final long serialVersionUID = 3572289096506657516L;

    public ParamsException()
    {
    }

    public ParamsException(String msg)
    {
        super(msg);
    }
}

/*
 * Checked exception whose getMessage returns the text given to its constructor.
 */
package com.milelio.fenghuangting.logic;

public class SDNotEnouchSpaceException extends Exception {    
    private String msg = null;    
        
    public SDNotEnouchSpaceException(String msg){    
        this.msg = msg;    
    }    
        
    public String getMessage(){    
        return msg;    
    }    
}

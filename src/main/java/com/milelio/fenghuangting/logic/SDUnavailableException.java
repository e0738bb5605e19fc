/*
 * Checked exception carrying a message that getMessage returns unchanged.
 */
package com.milelio.fenghuangting.logic;

public class SDUnavailableException extends Exception {    
    private String msg = null;    
        
    public SDUnavailableException(String msg){    
        this.msg = msg;    
    }    
        
    public String getMessage(){    
        return msg;    
    }    
}

/*
 * IOException that carries an integer result code. Its message can be prefixed with a line number,
 * which may be taken from a KV.
 */
package server;

import java.io.IOException;

//***************************************************************************
//*** DLException
//*******************************************************************************

public class DLException extends IOException
	{
    /**
     * Stays 0 when a constructor without a code is used.
     */
    private int iResultCode;
    
    public DLException(String sError,int iResultCode)
        {
        super(sError);
        this.iResultCode = iResultCode;
        }
        
    public DLException(String sError)
        { super(sError); }
		
    public DLException(int iLine,String sError)
        { this(iLine,sError,0); }
    
    public DLException(int iLine,String sError,int iResultCode)
        { 
    	super(iLine == 0 ? sError : "Line "+iLine+": "+sError);
        this.iResultCode = iResultCode;
        }

    /**
     * Takes the line number from the KV itself.
     */
    public DLException(KV kv,String sError,int iResultCode)
        { this(kv.getLine(),sError,iResultCode); }

    public int getResultCode()
        { return iResultCode; }
	}

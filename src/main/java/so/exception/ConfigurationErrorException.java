/*
 * Checked exception under SOBaseException; its constructors either leave the message null or pass
 * one through.
 */
package so.exception;

/**
 * Error en arranque
 */
public class ConfigurationErrorException extends SOBaseException {
    public ConfigurationErrorException(){
    }


    public ConfigurationErrorException(String msg){
        super(msg);
    }

}

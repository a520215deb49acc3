package so.exception;

/**
 *
 * User's max operation number allowed reached.
 */
public class MaxOperationsLimit extends SOBaseException{
    public MaxOperationsLimit(){
    }


    public MaxOperationsLimit(String msg){
        super(msg);
    }
}

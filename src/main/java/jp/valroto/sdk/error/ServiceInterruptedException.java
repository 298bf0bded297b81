/*
 * Checked exception whose message always says the SDK service was interrupted, with an optional
 * reason placed inside the text.
 */
package jp.valroto.sdk.error;

public final class ServiceInterruptedException extends Exception {

    public ServiceInterruptedException(String reason){
        super("FOX-SDK service interrupted for reason: " + reason + " !");
    }

    public ServiceInterruptedException(){
        super("FOX-SDK service interrupted !");
    }

}

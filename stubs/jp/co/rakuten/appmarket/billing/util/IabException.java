/*
 * Stand-in for the Rakuten billing library's IabException.
 */
package jp.co.rakuten.appmarket.billing.util;

public class IabException extends Exception {
    public IabException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the outside ad service's client (no network): the callback side. See AdView.
 */
package unnamed;

import java.util.Vector;

/**
 * Receives the answer of an ad request made through AdView.
 */
public interface AdListener {

    /**
     * Element 0 is the banner Image, element 1 the click link, element 2 the app id the ad was
     * asked for and element 3 the link text.
     */
    void adsReceived(Vector response);

    /**
     * The request could not be served; the code says why (AdView.ERROR_...).
     */
    void adsReceivedError(int errorCode);
}

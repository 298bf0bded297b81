/*
 * Holds a client-certificate socket factory together with a default connect-retry count.
 */
package unnamed;

public final class SchemeSpec
{
    ClientCertSocketFactory target;
    private int retries;

    public SchemeSpec(ClientCertSocketFactory socketFactory, int defaultConnectRetries)
    {
        this.target = socketFactory;
        this.retries = defaultConnectRetries;
    }

}

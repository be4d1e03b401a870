/*
 * Checked base exception for HttpTool failures; it carries no message or cause.
 */
package pl.priraro.utils.http;

public class HttpToolException extends Exception {

    private static final long serialVersionUID = 1L;


    public HttpToolException() {
        super();
    }

}

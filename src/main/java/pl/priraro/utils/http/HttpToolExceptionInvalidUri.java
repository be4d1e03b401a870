/*
 * Thrown when HttpTool has no URI set or its URI text fails to parse.
 */
package pl.priraro.utils.http;

public class HttpToolExceptionInvalidUri extends HttpToolException {

    private static final long serialVersionUID = 1L;


    public HttpToolExceptionInvalidUri() {
        super();
    }

}

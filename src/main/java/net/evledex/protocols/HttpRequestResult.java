package net.evledex.protocols;

public class HttpRequestResult {
    public Boolean success = false;
    public String errorMessage;
    public int statusCode;
    public String httpBody;
}

package net.evledex.protocols;

public class HttpRequestProgress {
}

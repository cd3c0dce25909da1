/*
 * Stand-in for the platform (not the real kd.bos API): the address of the web client, the system property kd.domain.url.
 */
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("kd.domain.url", "http://localhost:8080/ierp");
    }
}

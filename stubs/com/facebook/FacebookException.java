// Plain stand-in for the Facebook SDK (not served): its unchecked exception.
package com.facebook;

public class FacebookException extends RuntimeException {
}

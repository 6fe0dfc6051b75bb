// Plain stand-in for the myTarget SDK (not served): an ad image. The stand-in never creates one.
package com.my.target.common.models;

public abstract class ImageData {
}

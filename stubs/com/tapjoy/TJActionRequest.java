// Stand-in for Tapjoy's action request: what a placement's purchase or reward request hands on.
package com.tapjoy;

public interface TJActionRequest {
}

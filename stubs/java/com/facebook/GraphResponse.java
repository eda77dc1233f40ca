// Stand-in for the Facebook SDK's GraphResponse; no Graph response arrives here.
package com.facebook;

public class GraphResponse {
}

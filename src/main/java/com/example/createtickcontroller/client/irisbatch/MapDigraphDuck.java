/*
 * Gives callers access to one Object-to-Object map held by whatever class implements it.
 */
package com.example.createtickcontroller.client.irisbatch;

import java.util.Map;

public interface MapDigraphDuck {
	Map<Object, Object> createTickController$vertexMap();
}

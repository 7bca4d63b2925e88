/*
 * Groups three lists: dimension strings, plus two lists of long arrays named pos and ports.
 */
package com.example.createtickcontroller.logistics;

import java.util.List;

record Candidates(List<String> dims, List<long[]> pos, List<long[]> ports) {
}

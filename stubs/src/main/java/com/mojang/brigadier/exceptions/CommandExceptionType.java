// Stand-in for Mojang's brigadier's CommandExceptionType: marker for the kind of a command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}

/*
 * Lists the lifecycle states an operation can be in.
 */
package com.elretor.zombie.library.operation;

public enum OperationState {
    INITIALIZED,
    PAUSED,
    ACTIVE,
    COMPLETED,
    FAILED,
    CANCELLED,
    SUSPENDED
}

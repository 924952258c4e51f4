package com.elretor.zombie.library.operation;

/**
 * Implemented by objects that own Operations, so an Operation can tell its owner when it
 * is registered and when it has completed.
 */
public interface OperationOwner {

    /**
     * The operation's id may still be null here, because the factory passes null ids through.
     */
    void registerOperation(Operation<?> op);
    void operationComplete(Operation<?> completedOp);
    
}

/*
 * Collects the parameters of one client event through chained setters and hands them to a
 * LoggingService, which formats them and sends them on its background executor. Nothing is sent
 * until one of the two send methods is called, and the same builder can be sent again with the
 * same values.
 */
package com.elretor.zombie.logging;

import com.elretor.zombie.logging.LoggingService.ClientEvent;
import com.elretor.zombie.logging.LoggingService.ClientEventErrorType;
import com.elretor.zombie.logging.LoggingService.ClientEventPayload;
import com.elretor.zombie.logging.LoggingService.ClientEventUnderlyingReason;

/**
 * Builder that helps constructing parameters for {@link LoggingService#logClientEvent} method.
 */
public class LoggingServiceParameterBuilder {
    private String _issueId;
    private ClientEvent _event;
    /**
     * Unlike the other fields, this starts as an empty string, not null. An unset code therefore
     * still appears as "externalErrorCode=" in the description, because only null values are left
     * out there.
     */
    private String _externalErrorCode = "";
    private ClientEventErrorType _errorType;
    private ClientEventUnderlyingReason _reason;
    private ClientEventPayload _payload;
    
    private String _integratorId = null;
    private String _articleId = null;
    private String _responseSizeExpected = null;
    private String _responseSizeActual = null;
    
    private LoggingService _service;

    public LoggingServiceParameterBuilder(LoggingService service) {
        _service = service;
    }
    
    public LoggingServiceParameterBuilder setIssueId(String issueId) {
        _issueId = issueId;
        
        return this;
    }

    public LoggingServiceParameterBuilder setClientEvent(ClientEvent clientEvent) {
        _event = clientEvent;
        
        return this;
    }

    public LoggingServiceParameterBuilder setExternalErrorCode(String externalErrorCode) {
        _externalErrorCode = externalErrorCode;
        
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventErrorType(ClientEventErrorType errorType) {
        _errorType = errorType;
        
        return this;
    }


    public LoggingServiceParameterBuilder setArticleId(String articleId) {
        _articleId = articleId;
        
        return this;
    }


    /**
     * Only send() carries the reason and the payload; send(String) ignores them, and the article
     * id as well.
     */
    public LoggingServiceParameterBuilder setClientEventUnderlyingReason(ClientEventUnderlyingReason reason) {
        _reason = reason;
        
        return this;
    }


    
    public LoggingServiceParameterBuilder setPayload(ClientEventPayload payload) {
        _payload = payload;
        
        return this;
    }
    
    /**
     * Uses the long overload, which folds the article id, reason and payload into one key=value
     * string and passes it on as the data argument.
     */
    public void send() {
        _service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, 
                                _integratorId, _articleId, _responseSizeExpected, _responseSizeActual, _reason, _payload);
    }
    
    /**
     * Passes the caller's data as is and skips the reason, payload and article id; the issue id,
     * event, error code and error type are still sent.
     */
    public void send(String data) {
        _service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, data);
    }

}

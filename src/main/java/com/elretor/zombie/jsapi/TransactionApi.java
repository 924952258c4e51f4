/*
 * Bridges library operations to JavaScript under the name transactionManager. JS add actions
 * create operations through the OperationFactory. JS call actions start, pause, resume, cancel or
 * suspend them. Operation signals become JSON updates under _allTransactions. Every registered
 * operation is kept in _allOperations by id, with handlers that forward state changes, download
 * progress and removal. On removal the handlers are detached unless a failure is still
 * non-terminal, the entry is dropped, any error is sent as a numeric code, and JS is told to
 * remove the transaction.
 */
package com.elretor.zombie.jsapi;

import android.app.Activity;

import com.google.common.base.Strings;
import com.elretor.zombie.LibraryActivity;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.ViewerException;
import com.elretor.zombie.ViewerExceptionCode;
import com.elretor.zombie.auth.AuthenticationProvider;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.entitlement.exceptions.EntitlementException;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.library.operation.BaseFolioDownload;
import com.elretor.zombie.library.operation.FolioArchive;
import com.elretor.zombie.library.operation.FolioDownload;
import com.elretor.zombie.library.operation.FolioDownloadProgress;
import com.elretor.zombie.library.operation.FolioPurchase;
import com.elretor.zombie.library.operation.FolioUpdate;
import com.elretor.zombie.library.operation.GetFolioInfo;
import com.elretor.zombie.library.operation.LibraryUpdate;
import com.elretor.zombie.library.operation.LoadPreview;
import com.elretor.zombie.library.operation.Operation;
import com.elretor.zombie.library.operation.OperationFactory;
import com.elretor.zombie.library.operation.OperationManager;
import com.elretor.zombie.library.operation.OperationOwner;
import com.elretor.zombie.library.operation.OperationState;
import com.elretor.zombie.library.operation.ViewFolio;
import com.elretor.zombie.library.operation.exceptions.DistributionException;
import com.elretor.zombie.library.operation.exceptions.FolioDownloadException;
import com.elretor.zombie.library.operation.exceptions.ManifestRetrievalFailedException;
import com.elretor.zombie.library.operation.exceptions.MetadataRetrievalFailedException;
import com.elretor.zombie.library.operation.exceptions.NetworkUnavailableException;
import com.elretor.zombie.library.operation.exceptions.OperationException;
import com.elretor.zombie.library.operation.exceptions.PartDownloadException;
import com.elretor.zombie.library.operation.exceptions.PurchasingException;
import com.elretor.zombie.library.operation.exceptions.SectionDownloadException;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.Orientation;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class TransactionApi
extends JsApiService
{
	@Inject
	public TransactionApi()
	{
		super();
	}
	
	@Override
	public String getName()
	{
		// The same name is hardcoded as the path prefix that call strips, so changing it here
		// breaks the id parsing there.
		return "transactionManager";
	}
	
	@Override
	public JSONObject onActivate()
	{
		// Creates the handler objects before delegating, so registerSignalHandler never attaches
		// null handlers; each activation replaces the handler fields with new objects.
		init();
		return super.onActivate();
	}
	
	private void init()
	{
		_operationRemovedHandler = new Signal.Handler<Operation<Void>>()
		{
			@Override
			public void onDispatch(Operation<Void> operation)
			{
				onOperationRemove(operation);
			}
		};
		
		_operationStateChangeHandler = new Signal.Handler<Operation<Void>>()
		{
			@Override
			public void onDispatch(Operation<Void> operation)
			{
				onOperationStateChange(operation);
			}
		};
		
		// Download handlers route to the same methods as the generic ones; they are separate
		// objects because download signals carry FolioDownloadProgress instead of Void.
		_downloadCompleteHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
		{
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> operation)
			{
				onOperationRemove(operation);
			}
		};
		
		_downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
		{
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> operation)
			{
				onOperationStateChange(operation);
			}
		};
		
		_downloadProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
		{
			// Last reported value in tenths of a percent; it starts at -1 so the first progress
			// event is always sent.
			private int _lastProgress = -1;
			@Override
			public void onDispatch(Operation<FolioDownloadProgress> operation)
			{
				try
				{
					FolioDownloadProgress progress = operation.getProgress();
					// Scales to 0..1000, so an update goes out only when progress moves by at
					// least 0.1 percent; for example 12,345 of 100,000 bytes gives 123, and
					// normalizeProgress then reports about 12.345.
					int progressInt = (int)(((double)progress.getBytesDownloaded()) * 1000.0d/(double)progress.getTotalBytes());
					if (progressInt != _lastProgress)
					{
						_lastProgress = progressInt;
						
						JSONObject json = new JSONObject();
						json.put("step", getDownloadStep(operation));
						json.put("progress", normalizeProgress(progress));
						
						sendTransactionUpdate(json, operation);
					}
				}
				catch(JSONException e)
				{
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
			}
		};
	}
	
	@Override
	protected JSONObject getInitJson()
	{
		// Builds the payload JS gets on activation: the service path plus an update listing every
		// current folio-owned operation with its properties, id, folio id and type. Returns null
		// if any JSON step fails.
		JSONObject json = null;
		
		try
		{
			json = new JSONObject();
			
			json.put("path", getName());
			
			JSONObject updateJson = new JSONObject();
			
			JSONArray operationsJsonArray = new JSONArray();
			
			// Copies the values so the loop walks a snapshot rather than the manager's live map.
			ArrayList<Operation<?>> currentOperations = new ArrayList<Operation<?>>(_operationManager.getCurrentOperations().values());
			
			for (Operation<?> operation : currentOperations)
			{
				OperationOwner owner = operation.getOwner();
				
				// Operations not owned by a Folio are skipped and get no handlers here.
				if (owner != null && owner instanceof Folio)
				{
					Folio folio = (Folio) owner;
					JSONObject obj = getOperationPropsJSON(operation);
					obj.put("id", operation.getId());
					obj.put("folio", folio.getId());
					obj.put("type", getOperationType(operation));
					operationsJsonArray.put(obj);
					// Registering here lets operations started before activation forward their
					// later updates; no add broadcast is sent for them.
					registerSignalHandler(operation.getId(), operation);
				}
			}
			
			updateJson.put("_allTransactions", operationsJsonArray);
			
			json.put("update", updateJson);
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			json = null;
		}
		
		return json;
	}
	
	/**
	 * Creates an operation for a JS add action. Library-wide types are refused while the library
	 * model has a state-changing operation running. Folio download, update, archive and purchase
	 * are refused unless the folio allows a new state-changing operation. Preview and view only
	 * need the folio to exist. The operation is registered but not started; JS starts it with a
	 * later call action.
	 */
	@Override
	protected void add(JsApiAction action)
	{
		try
		{
			Operation<?> operation = null;
			
			String type = action.data.getString("type");
			String operationId = action.data.getString("id");
			String targetId = action.data.optString("folio");
			
			Folio targetFolio = null;
			
			JSONObject origJson = action.data; // kept so it can be broadcast later
			
			// Target is optional
			if (!Strings.isNullOrEmpty(targetId))
			{
				// An id not present in the library leaves targetFolio null, which refuses every
				// folio transaction below.
				targetFolio = _libraryModel.getFolios().get(targetId);
			}
			
			// library transactions
			if (type.equals("LibraryUpdateTransaction")) 
			{
				if(_libraryModel.getCurrentStateChangingOperation() == null)
				{
					operation = _libraryOperationFactory.createUpdate(operationId, _libraryModel);
				}
			}
			// folio transactions
			else if (type.equals("PreviewImageTransaction"))
			{
				if (targetFolio != null)
				{
					boolean portrait = action.data.optBoolean("isPortrait");					
					int width = action.data.optInt("width");
					int height = action.data.optInt("height");
					Orientation desiredOrientation = portrait ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
					operation = _libraryOperationFactory.createLoadPreview(operationId, targetFolio, desiredOrientation, width, height);
				}
			}
			else if (type.equals("DownloadTransaction"))
			{
				if (targetFolio != null && targetFolio.isNewStateChangingOperationAllowed())
				{
					operation = _libraryOperationFactory.createFolioDownload(operationId, targetFolio);
				}
			}
			else if (type.equals("ViewTransaction")) 
			{
				if (targetFolio != null)
				{
					operation = _libraryOperationFactory.createViewFolio(operationId, targetFolio);
				}
			}
			else if (type.equals("UpdateTransaction"))
			{
				if (targetFolio != null && targetFolio.isNewStateChangingOperationAllowed())
				{
					operation = _libraryOperationFactory.createFolioUpdate(operationId, targetFolio);
				}
			}
			else if (type.equals("ArchiveTransaction"))
			{
				if (targetFolio != null && targetFolio.isNewStateChangingOperationAllowed())
				{
					operation = _libraryOperationFactory.createFolioArchive(operationId, targetFolio);
				}
			}
			else if (type.equals("PurchaseTransaction"))
			{
				if (targetFolio != null && targetFolio.isNewStateChangingOperationAllowed())
				{
					// Purchase needs the current activity to be a LibraryActivity; from any other
					// screen the request is refused and JS gets a remove.
					Activity currentActivity = MainApplication.getCurrentActivity();
					
					if (currentActivity instanceof LibraryActivity)
					{
						operation = _libraryOperationFactory.createFolioPurchase(operationId, targetFolio, (LibraryActivity) currentActivity);
					}
				}
			}
			else if (type.equals("UserSigninTransaction"))
			{
				if(_libraryModel.getCurrentStateChangingOperation() == null)
				{
					String userName = action.data.optString("username");
					String passwrod = action.data.optString("password");
					String token = action.data.optString("token");
					operation = _libraryOperationFactory.createSignIn(operationId, userName, passwrod, token);
				}
			}
			else if (type.equals("UserSignoutTransaction"))
			{
				if(_libraryModel.getCurrentStateChangingOperation() == null)
				{
					operation = _libraryOperationFactory.createSignOut(operationId);
				}
			}
			else if (type.equals("FolioInfoTransaction"))
			{
				if(_libraryModel.getCurrentStateChangingOperation() == null)
				{
					String sku = action.data.optString("productId");
					operation = _libraryOperationFactory.createGetFolioInfo(operationId, sku, _libraryModel);
				}
			}
			else
			{
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: transaction type received from javascript is not recognized");
			}
			
			if (operation != null)
			{
				// Registration comes first, so the operation is tracked and its add broadcast
				// before its initial properties are sent.
				registerOperation(operationId, operation, origJson);
				sendOperationProperties(operation);
			} 
			else
			{
			    // Cancel the transaction on the javascript side as we do not have implementation on native side.
			    sendRemoveSignal(operationId);
			}
		}
		catch(JSONException e)
		{
			// A missing type or id ends here, so no remove signal is sent in that case.
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on add action");
		}
	}
	
	/**
	 * Handles a JS call on one transaction: the operation id comes from the action path and the
	 * method name from the data.
	 */
	@Override
	protected void call(JsApiAction action)
	{
		try
		{
			// The path must look like transactionManager._allTransactions['abc']. The prefix is 37
			// characters and the suffix 2, so that 42-character path yields substring(37, 40),
			// which is abc. The format is not checked.
			int startIndex = "transactionManager._allTransactions['".length();
			int endIndex = action.path.length() - "']".length();
			String operationId = action.path.substring(startIndex, endIndex);
			Operation<?> operation = _allOperations.get(operationId);
			// getString throws if method is absent, so that case ends in the catch rather than in
			// the null test below.
			String method = action.data.getString("method");
			
			// Unknown ids include operations that already completed, since operationComplete
			// removes them from the map.
			if(operation == null || method == null)
			{
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the opertion id or method received from javascript is not recognized by native viewer");
			}
			else if (method.equals("start"))
			{
				try
				{
					// Runs on the injected background executor; a second start is only logged.
					operation.start(_executor);
				}
				catch (Operation.DoubleStartException ex)
				{
					DpsLog.w(DpsLogCategory.JS_BRIDGE, ex, "Unexpected double start");
				}
			}
			else if (method.equals("pause"))
			{
				// pause, resume, cancel and suspend report refusal by returning false, which is
				// logged with the id and not sent to JS.
				if (!operation.pause())
				{
					DpsLog.w(DpsLogCategory.JS_BRIDGE, "pause failed, operation id =%s", operationId);
				}
			}
			else if (method.equals("resume"))
			{
				if (!operation.resume())
				{
					DpsLog.w(DpsLogCategory.JS_BRIDGE, "resume failed, operation id =%s", operationId);
				}
			}
			else if (method.equals("cancel"))
			{
				if (!operation.cancel())
				{
					DpsLog.w(DpsLogCategory.JS_BRIDGE, "cancel failed, operation id =%s", operationId);
				}
			}
			else if (method.equals("suspend"))
			{
			    // Any other method name falls through every branch and is ignored without a log.
			    if (!operation.suspend())
			    {
			        DpsLog.w(DpsLogCategory.JS_BRIDGE, "suspend failed, operation id =%s", operationId);
			    }
			    
			}
		}
		catch(JSONException e)
		{
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}
	
	/**
	 * Records the operation under the given id and attaches handlers. Downloads get removed,
	 * state-change and progress handlers; everything else gets removed and state-change only. The
	 * raw casts let the Void-typed handlers join signals of any operation type.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void registerSignalHandler(String operationId, Operation<?> operation)
	{
		_allOperations.put(operationId, operation);
		if (operation instanceof BaseFolioDownload)
		{
			BaseFolioDownload basefolioDownload = (BaseFolioDownload)operation;
			
			basefolioDownload.getRemovedSignal().add(_downloadCompleteHandler);
			basefolioDownload.getStateChangeSignal().add(_downloadStateChangeHandler);
			basefolioDownload.getProgressSignal().add(_downloadProgressHandler);
		}
		else
		{
			operation.getRemovedSignal().add((Signal.Handler) _operationRemovedHandler);
			operation.getStateChangeSignal().add((Signal.Handler) _operationStateChangeHandler);
		}
	}
	
	/**
	 * Called only from add, where origJson is the action data and so never null; the broadcast
	 * still depends on the service being active.
	 */
	protected void registerOperation(String operationId, Operation<?> operation, JSONObject origJson) throws JSONException
	{
		registerSignalHandler(operationId, operation);
		
		// Broadcast the transaction add to the other mediators
		if(origJson != null)
		{
			sendTransactionAdd(origJson);
		}
	}
	
	private void sendOperationProperties(Operation<?> operation)
	{
		try 
		{
			JSONObject json = getOperationPropsJSON(operation);
			sendTransactionUpdate(json, operation);
		} 
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
	
	/**
	 * Returns the common flags and the mapped state, plus step and percent progress for downloads.
	 * A null operation yields an empty object, and a JSON failure returns whatever was added
	 * before it.
	 */
	private JSONObject getOperationPropsJSON(Operation<?> operation)
	{
		JSONObject json = new JSONObject();
		
		try
		{
			if (operation != null)
			{
				json.put("isCancelable", operation.isCancelable());
				json.put("isPausable", operation.isPausable());
				json.put("isDeterminate", operation.isDeterminate());
				json.put("state", getOperationState(operation));
				
				// Download only props
				if (operation instanceof BaseFolioDownload)
				{
					BaseFolioDownload downloadOperation = (BaseFolioDownload) operation;
					json.put("step", getDownloadStep(downloadOperation));
					json.put("progress", normalizeProgress((FolioDownloadProgress)operation.getProgress()));
				}
			}
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
		
		return json;
	}
	
	/**
	 * Drops the operation from the map, sends an error update with a numeric code if it holds a
	 * throwable, then tells JS to remove it; the error update always precedes the remove message.
	 */
	private void operationComplete(Operation<?> operation)
	{
		_allOperations.remove(operation.getId());
		
		try
		{
			Throwable t = operation.getThrowable();
			
			if (t != null)
			{
				JSONObject errorJson = new JSONObject();
				
				// ViewerException subclasses get specific codes; any other throwable is only told
				// apart as no network (-100) or other (-900).
				if (t instanceof ViewerException)
				{
					ViewerException exception = (ViewerException)t;
					errorJson.put("code", getErrorCode(exception));
				}
				else
				{
					errorJson.put("code",  getGenericErrorCode(t));
				}
				
				JSONObject json = new JSONObject();
				json.put("error", errorJson);
				sendTransactionUpdate(json, operation);
			}
			
			sendRemoveSignal(operation.getId());
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
	
	/**
	 * Sends a remove for the id on _allTransactions; add also uses it to drop a transaction that
	 * JS created but native code refused.
	 */
	private void sendRemoveSignal(String operationId)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("remove", operationId);
			sendUpdate(json, "_allTransactions");
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
	
	/**
	 * Sends the mapped state plus one type-specific field: the preview image path for previews,
	 * the step for downloads, or a one-element folio id list for a completed GetFolioInfo that
	 * found a folio.
	 */
	private void onOperationStateChange(Operation<?> operation)
	{
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "operationStateChange, %s", operation.getState());
		
		try
		{
			JSONObject json = new JSONObject();
			
			json.put("state", getOperationState(operation));
			
			if (operation instanceof LoadPreview)
			{
				json.put("previewImageURL", ((LoadPreview)operation).getPreviewImagePath());
			}
			else if (operation instanceof BaseFolioDownload)
			{
				json.put("step", getDownloadStep((BaseFolioDownload)operation));
			}
			else if (operation instanceof GetFolioInfo &&
					 operation.getState().equals(OperationState.COMPLETED) &&
					 ((GetFolioInfo)operation).getFolio() != null )
			{
				JSONArray foliosIdArray = new JSONArray();
				foliosIdArray.put(((GetFolioInfo)operation).getFolio().getId());
				json.put("folios", foliosIdArray);
			}
			sendTransactionUpdate(json, operation);
		}
		catch (JSONException e)
		{
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void onOperationRemove(Operation<?> operation)
	{
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "operation[%s] removed", operation.getId());
		
		if (operation instanceof BaseFolioDownload)
		{
			// Handlers stay attached while a failed download is not terminal
            if (operation.getState() != OperationState.FAILED || operation.isFailureTerminal())
			{
				// Detaching all three keeps a finished download from reporting again through these
				// handler objects.
				operation.getRemovedSignal().remove((Signal.Handler) _downloadCompleteHandler);
				operation.getProgressSignal().remove((Signal.Handler) _downloadProgressHandler);
				operation.getStateChangeSignal().remove((Signal.Handler) _downloadStateChangeHandler); 
			}
		}
		else
		{
			// Handlers stay attached while a failed operation is not terminal
			if (operation.getState() != OperationState.FAILED || operation.isFailureTerminal())
			{
				operation.getRemovedSignal().remove((Signal.Handler) _operationRemovedHandler);
				operation.getStateChangeSignal().remove((Signal.Handler) _operationStateChangeHandler); 
			}
		}
		
		// Runs even when handlers stay attached, so a non-terminal failure still drops the map
		// entry and sends JS a remove; a later removal signal repeats this.
		operationComplete(operation);
	}
	
	/**
	 * Wraps json as an update on the operation's own entry; for example, an update for id 7 goes
	 * to the path _allTransactions['7'].
	 */
	private void sendTransactionUpdate(JSONObject json, Operation<?> operation) throws JSONException
	{
		JSONObject transactionUpdate = new JSONObject();
		transactionUpdate.put("update", json);
		sendUpdate(transactionUpdate, "_allTransactions['" + operation.getId() + "']");
	}
	
	/**
	 * Forwards an add to every mediator except the one that sent it, and only while the service is
	 * active. The sender is the id text before the first hyphen, or the whole id if there is none:
	 * id abc-12 gives mediator abc, which is skipped. Ids starting with Native- have no sender and
	 * go to every mediator.
	 */
	private void sendTransactionAdd(JSONObject json) throws JSONException
	{
		if (_active)
		{
			String messageId = json.getString("id");
			String mediatorId = null;
			
			if (!messageId.startsWith("Native-"))
			{
				String[] messageIdArray = messageId.split("-");
				
				if (messageIdArray != null && messageIdArray.length > 0)
				{
					mediatorId = messageIdArray[0];
				}
			}
			
			for (JsApiMediator mediator : _mediators)
			{
				DpsLog.d(DpsLogCategory.JS_BRIDGE, "TransactionManager.sendTransactionAdd, message.id=%s, mediatorId=%s", (mediatorId != null) ? mediatorId : "null", mediator.getId());
				
				if (mediatorId == null || !mediatorId.equals(mediator.getId()))
				{
					JSONArray addArray = new JSONArray();
					addArray.put(json);
					JSONObject transactionAdd = new JSONObject();
					transactionAdd.put("add", addArray);
					mediator.sendJsonUpdate(transactionAdd, getName() + "._allTransactions");
				}
			}
		}
	}
	
	/**
	 * Percent downloaded on a 0 to 100 scale, unlike the tenths-of-a-percent value the progress
	 * handler compares.
	 */
	private float normalizeProgress(FolioDownloadProgress progress)
	{
		double bytesTotal = (double)progress.getTotalBytes();
		double bytesDownloaded = (double)progress.getBytesDownloaded();
		return (float)(bytesDownloaded/bytesTotal * 100d);
	}
	
	/**
	 * Maps states to the numbers JS expects: initialized 0, paused 100, active 200, completed 400,
	 * cancelled and suspended -1. A failed download reports 100 like paused, while other failures
	 * report -100; any state not listed stays 0.
	 */
	private int getOperationState(Operation<?> operation)
	{
		int state = 0;
		
		OperationState operationState = operation.getState();
		
		if (operationState == OperationState.INITIALIZED)
		{
			state = 0;
		}
		else if (operationState == OperationState.PAUSED)
		{
			state = 100;
		}
		else if (operationState == OperationState.ACTIVE)
		{
			state = 200;
		}
		else if (operationState == OperationState.COMPLETED)
		{
			state = 400;
		}
		else if (operationState == OperationState.FAILED)
		{
			state = operation instanceof BaseFolioDownload ? 100 : -100;
		}
		else if (operationState == OperationState.CANCELLED)
		{
			state = -1;
		}
		else if (operationState == OperationState.SUSPENDED)
		{
		    // Suspended is reported like cancelled
		    state = -1;
		}

		return state;
	}
	
	/**
	 * Collapses the download progress state into three steps by enum order: a state declared
	 * before DOWNLOADING gives 0, DOWNLOADING gives 1, and any later one gives 2. Reordering
	 * FolioDownloadProgress.State changes these results.
	 */
	private int getDownloadStep(Operation<FolioDownloadProgress> operation)
	{
		FolioDownloadProgress progress = operation.getProgress();
		FolioDownloadProgress.State downloadState = progress.getState();
		
		int retval = 0;
		
		if (downloadState.ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal())
		{
			retval = 0;
		}
		else if (downloadState.ordinal() > FolioDownloadProgress.State.DOWNLOADING.ordinal())
		{
			retval = 2;
		}
		else
		{
			retval = 1;
		}
		
		return retval;
	}
	
	/**
	 * Gives the same type string that add accepts for each kind of operation, so JS can recognise
	 * transactions listed at activation. Checks run in order, the first match wins, and unlisted
	 * kinds get an empty string.
	 */
	private String getOperationType(Operation<?> operation)
	{
		String type = "";
		
		// Folio Transactions
		if (operation instanceof FolioDownload)
		{
			type = "DownloadTransaction";
		}
		else if(operation instanceof FolioUpdate)
		{
			type = "UpdateTransaction";
		}
		else if(operation instanceof LoadPreview)
		{
			type = "PreviewImageTransaction";
		}
		// Library Transactions
		else if(operation instanceof LibraryUpdate)
		{
			type = "LibraryUpdateTransaction";
		}
		else if(operation instanceof ViewFolio)
		{
			type = "ViewTransaction";
		}
		else if(operation instanceof FolioArchive)
		{
			type = "ArchiveTransaction";
		}
		else if(operation instanceof FolioPurchase)
		{
			type = "PurchaseTransaction";
		}
		else if(operation instanceof GetFolioInfo)
		{
			type = "FolioInfoTransaction";
		}
		
		return type;
	}
	
	/**
	 * -100 matches the code NetworkUnavailableException gets in getErrorCode.
	 */
	private int getGenericErrorCode(Throwable t) {

        if (t instanceof UnknownHostException)
        {
            return -100; // No network error
        } 
        else
        {
            return -900; // Other error
        }
	}
	
	/**
	 * Checks run in this order and the first matching class wins, so an error that is an instance
	 * of two listed classes takes the earlier code. For example, a FolioDownloadException with
	 * DOWNLOAD_VERIFICATION_FAILED gives -300, and an EntitlementException with
	 * INVALID_CREDENTIALS gives -150.
	 */
	private int getErrorCode(ViewerException error)
	{
		int errorCode = -900; // Default to a generic error
		
		if (error instanceof DistributionException)
		{
			if (error.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
			{
				errorCode = -150;
			}
			else if (error.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE ||
	                 error.getErrorCode() == ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE)
			{
				// Bad responses and unexpected content types share -510 with the manifest,
				// metadata, section and part failures below.
				errorCode = -510;
			}
			else
			{
				errorCode = -110;
			}
		}
		else if (error instanceof FolioDownloadException)
		{
			switch (error.getErrorCode())
			{
			case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
			case SD_FILESYSTEM_ERROR:
			case EXTERNAL_STORAGE_ERROR:
			{
				errorCode = -500;
				break;
			}
			case DOWNLOAD_VERIFICATION_FAILED:
			{
				errorCode = -300;
				break;
			}
			case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
			{
				errorCode = -100;
				break;
			}
			case APP_VERSION_NOT_SUPPORTED:
			case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
			{
				errorCode = -400;
				break;
			}
			case ENTITLEMENT_VERIFICATION_FAILED:
			{
				errorCode = -150;
				break;
			}
			default:
			{
				errorCode = -900; // Generic Error
				break;
			}
			}
		}
		else if (error instanceof EntitlementException)
		{
			switch (error.getErrorCode())
			{
			case INVALID_CREDENTIALS:
			{
				errorCode = -150;
				break;
			}
			default:
			{
				errorCode = -900; // Generic Error
				break;
			}
			}
		}
		else if (error instanceof ManifestRetrievalFailedException)
		{
			errorCode = -510;
		}
		else if (error instanceof MetadataRetrievalFailedException)
		{
			errorCode = -510;
		}
		else if (error instanceof NetworkUnavailableException)
		{
			errorCode = -100;
		}
		else if (error instanceof OperationException) 
		{
			errorCode = -900; // Generic Error
		}
		else if (error instanceof PurchasingException) 
		{
			errorCode = -210;
		}
		else if (error instanceof SectionDownloadException) 
		{
			errorCode = -510;
		}
		else if (error instanceof PartDownloadException) 
		{
			errorCode = -510;
		}
		
		return errorCode;
	}
	
	// Operations registered through the bridge, by id
	protected Map<String, Operation<?>> _allOperations = new HashMap<String, Operation<?>>();
	
	// Signal handlers for operation removal, state changes and progress
	private Signal.Handler<Operation<Void>> _operationRemovedHandler;
	/**
	 * Handler fields are assigned in init and stay null until onActivate runs.
	 */
	private Signal.Handler<Operation<Void>> _operationStateChangeHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = null;
	
	// DI
	@Inject OperationFactory _libraryOperationFactory;
	@Inject AuthenticationProvider _authenticationProvider;
	/**
	 * Source of folios by id, and of the current state-changing operation that gates library-wide
	 * transactions in add.
	 */
	@Inject LibraryModel _libraryModel;
	@Inject OperationManager _operationManager;
	@Inject BackgroundExecutor _executor;
}

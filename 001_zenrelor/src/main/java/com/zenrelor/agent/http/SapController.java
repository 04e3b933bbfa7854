/*
 * Exposes a SAP adapter over HTTP under /sap/{profile}. Most handlers resolve the named SapProfile
 * through the injected factory, take its SAPAdapter, delegate a single operation and wrap the
 * outcome in a SapControllerResponse. Long RFC calls can instead be submitted to the
 * AsyncExecutor, which hands back a task id that is later polled for an ExecutionResult. Any
 * exception thrown by a handler is logged and turned into a 500 JSON body that carries only its
 * message.
 */
package com.zenrelor.agent.http;

import com.zenrelor.agent.async.AsyncExecutor;
import com.zenrelor.agent.async.ExecutionResult;
import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.sap.AdapterException;
import com.zenrelor.agent.sap.api.IDocStatus;
import com.zenrelor.agent.sap.IDocStatusResponse;
import com.zenrelor.agent.sap.SAPAdapter;
import com.zenrelor.agent.sap.SapControllerError;
import com.zenrelor.agent.sap.SapControllerResponse;
import com.zenrelor.agent.sap.SapProfile;
import com.zenrelor.agent.sap.api.BapiFunction;
import com.zenrelor.agent.sap.api.RfcTableField;
import com.zenrelor.agent.sap.v1.IDocSegment;
import com.zenrelor.agent.sap.v1.IDocType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping( path = "/sap/{profile}", produces = "application/json" )
class SapController implements InitializingBean {

	/**
	 * Value of the type parameter that selects the RFC path; any other value, including an empty
	 * or misspelled one, falls through to the BAPI path.
	 */
	private static final String RFM_TYPE = "rfm";
	private static final Logger LOG = LoggerFactory.getLogger(SapController.class);

	private final ServiceProfileFactory<SapProfile> sap;
	private final AsyncExecutor asyncExecutor;

	@Autowired
	SapController(ServiceProfileFactory<SapProfile> factory, AsyncExecutor asyncExecutor) {
		this.sap = factory;
		this.asyncExecutor = asyncExecutor;
	}

	@Override
	public void afterPropertiesSet() {
		// Fails bean startup if the profile factory is missing; asyncExecutor is not checked here,
		// only asserted inside the async result endpoint.
		if(sap == null) {
			throw new IllegalArgumentException("'sap' must be injected");
		}
	}

	/**
	 * Every adapter lookup goes through here, so the profile name taken from the URL path is
	 * resolved again on each request.
	 */
	protected SapProfile lookupProfile(String name) {
		return sap.profile(name);
	}
	
	protected SAPAdapter lookupAdapter(String name) {
		return lookupProfile(name).getAdapter();
	}

	@RequestMapping(path = "/connect")
	@Deprecated
	Object connect(@PathVariable("profile") String profile) throws AdapterException {
		SAPAdapter adapter = lookupAdapter(profile);
		// The ping result is returned as is; system info is only fetched and logged when the ping
		// succeeds.
		boolean isConnected = adapter.ping();
		if(isConnected) {
			LOG.info("Connection established: {}", adapter.systemInfo());
		}
		return Collections.singletonMap("connected", isConnected);
	}

	@RequestMapping(path = "/idoc_list")
	SapControllerResponse idocList(
			@PathVariable("profile") String profile,
			@RequestParam(value = "outbound", required = false, defaultValue =  "false" ) boolean outbound
	) throws AdapterException {
		SAPAdapter adapter = lookupAdapter(profile);
		// The outbound flag defaults to false, so a request without it lists inbound IDocs.
		List<?> idocs = outbound ? adapter.getOutboundIDocList() : adapter.getInboundIDocList();
		return new SapControllerResponse(idocs);
	}

	@RequestMapping(path = "/rfc_list")
	@Deprecated
	SapControllerResponse rfcList(@PathVariable("profile") String profile) throws AdapterException {
		SAPAdapter adapter = lookupAdapter(profile);
		return new SapControllerResponse(adapter.getRFCList());
	}

	@RequestMapping(path = "/idoc_schema")
	SapControllerResponse idocSchema(
			@PathVariable("profile") String profile,
			@RequestParam( "idocType") String msgType,
			@RequestParam( "idoc") String idocType
	) throws AdapterException {
		SAPAdapter adapter = lookupAdapter(profile);
		// The request parameter idocType is passed as the message type and the parameter idoc as
		// the IDoc type.
		List<? extends IDocSegment> schema = adapter.getIDocSchema(msgType, idocType);
		return new SapControllerResponse(schema);
	}

	@RequestMapping(path="/rfc_schema")
	SapControllerResponse rfcSchema(
			@PathVariable("profile") String profile,
			@RequestParam( "type") String type,
			@RequestParam( "functionName") String functionName
	) throws AdapterException {
		SAPAdapter adapter = lookupAdapter(profile);
		// For example type=rfm asks for the RFC schema, while type=bapi or any other value asks
		// for the BAPI schema.
		Object json = RFM_TYPE.equals(type) ? adapter.getRFCSchema(functionName) : adapter.getBAPISchema(functionName);
		return new SapControllerResponse(json);
	}

	@PostMapping(path = "/idoc_post")
	SapControllerResponse idocPost(
			@PathVariable("profile") String profile,
			@RequestParam( "idocType") String idocType,
			@RequestParam( "idoc") String idoc,
			@RequestParam( "submissionId") String submissionId,
			@RequestParam( value = "releaseNumber", required = false) String release,
			@RequestBody Map<String,Object> payload
	) throws AdapterException {
		SAPAdapter adapter = lookupAdapter(profile);
		// The adapter has already been looked up at this point, so an unknown profile fails before
		// the body is checked.
		if(payload == null) {
			throw new AdapterException("Empty payload");
		}
		// The unchecked cast assumes the IDOC value is a JSON object; any other value type raises
		// a ClassCastException, which the exception handler returns as a 500.
		Map<String, Object> idocNode = (Map<String, Object>) payload.get("IDOC");
		if(idocNode == null) {
			throw new AdapterException("Input payload does not contains the mandatory IDoc element.");
		}
		// Only the status code of the post result is returned, with the IDoc number sent as null,
		// whereas idocStatus fills in both.
		String statusNumber = adapter.postIDoc(idocNode, idocType, idoc, submissionId, release).statusCode();
		return new IDocStatusResponse( null, statusNumber);
	}

	@RequestMapping(path = "/idoc_status")
	SapControllerResponse idocStatus(
			@PathVariable("profile") String profile,
			@RequestParam( "submissionId") String submissionId
	) throws AdapterException {
		SAPAdapter adapter = lookupAdapter(profile);
		IDocStatus status = adapter.getIDocStatus(submissionId);
		return new IDocStatusResponse(status.idocNumber(), status.statusCode());
	}

	@PostMapping(path = "/rfc_exec")
	SapControllerResponse rfcExec(
			@PathVariable("profile") String profile,
			@RequestParam( "type") String type,
			@RequestParam( "name") String functionName,
			@RequestParam( value = "autocommit", required = false, defaultValue = "false" ) boolean autoCommit,
			@RequestBody Map<String, Object> payload
	) throws AdapterException {
		SAPAdapter adapter = lookupAdapter(profile);
		// Same type switch as rfc_schema; autocommit defaults to false when the parameter is
		// absent.
		boolean isRFM = RFM_TYPE.equals(type);
		Object json = isRFM
				? adapter.executeRFC(functionName, payload, autoCommit)
				: adapter.executeBAPI(functionName, payload, autoCommit);
		return new SapControllerResponse(json);
	}

	/**
	 * Returned as the payload of /version, which never looks up the profile in its path.
	 */
	private static final String[] VERSIONS = {"v1", "v2", "v3"};

	@RequestMapping(path = "/version")
	SapControllerResponse getApiVersion() {
		return new SapControllerResponse(VERSIONS);
	}

	/**
	 * Catches any Exception raised by this controller's handlers; the full stack trace goes to the
	 * warn log, while the body carries only the message, which may be null.
	 */
	@ExceptionHandler(Exception.class)
	ResponseEntity<?> handleThrowable(Throwable e) {
		LOG.warn("sap error", e);
		return Responses.json(HttpStatus.INTERNAL_SERVER_ERROR, new SapControllerError(e.getMessage()));
	}

	// async RFC calls

	@PostMapping(path = "/arfc/request")
	Map<String,String> startRfcLongAction(
			@PathVariable("profile") String profile,
			@RequestParam(value = "function") String functionName,
			@RequestBody Map<String, Object> parameters) {
		// The profile lookup runs inside the task, so an unknown profile or a SAP failure shows up
		// in the polled result rather than in this response; autocommit is fixed to false.
		String taskId = asyncExecutor.submit(() -> {
			SAPAdapter adapter = lookupAdapter(profile);
			return adapter.executeRFC(functionName, parameters, false);
		});
		return Map.of("task_id", taskId);
	}

	@GetMapping(path = "/arfc/result/{id}")
	ExecutionResult<Object> checkAsyncResultOfRfcLongAction(@PathVariable("profile") String profile, @PathVariable("id") String id) throws AdapterException {
		try {
			// A failed assertion throws IllegalArgumentException, which handleThrowable turns into
			// a 500.
			Assert.notNull(asyncExecutor, "AsyncExecutor not injected");
			Assert.notNull(id, "Task id is missing");
			return asyncExecutor.result(id);
		} catch (ExecutionException e) {
			// A task that failed surfaces as an ExecutionException and is rewrapped, so the
			// handler reports its message as a 500.
			throw new AdapterException(e);
		}
	}

	// trfc calls

	@PostMapping(path = "/trfc/{scope}/begin")
	SapControllerResponse startStatefulFunctionCallSequence(
			@PathVariable("profile") String profile,
			@PathVariable("scope") String scopeType
	) throws AdapterException {
		SAPAdapter adapter = lookupAdapter(profile);
		// Only the scope name from the path reaches the adapter, and the response payload is null;
		// any state this opens is held by the adapter.
		adapter.beginStatefulFunctionCallSequence(scopeType);
		return new SapControllerResponse(null);
	}

	@PostMapping(path = "/trfc/{scope}/end")
	SapControllerResponse endStatefulFunctionCallSequence(
			@PathVariable("profile") String profile,
			@PathVariable("scope") String scopeType
	) throws AdapterException {
		SAPAdapter adapter = lookupAdapter(profile);
		adapter.endStatefulFunctionCallSequence(scopeType);
		return new SapControllerResponse(null);
	}

	@PostMapping(path = "/trfc/{scope}/call")
	SapControllerResponse executeStatefulFunctionCall(
			@PathVariable("profile") String profile,
			@PathVariable("scope") String scopeType,
			@RequestParam( "function") String functionModule,
			@RequestBody Map<String,Object> payload
	) throws AdapterException {
		SAPAdapter adapter = lookupAdapter(profile);
		// Unlike rfc_exec, this overload takes the scope name in place of an autocommit flag.
		Object json = adapter.executeRFC(functionModule, payload, scopeType);
		return new SapControllerResponse(json);
	}

	@GetMapping(path = "/bapi/groups")
	SapControllerResponse bapiGroups(@PathVariable("profile") String profile) {
		List<String> groups = lookupAdapter(profile).bapi().groups();
		return new SapControllerResponse(Map.of("bapiGroups", groups));
	}

	@PostMapping(path = "/bapi/catalogue")
	SapControllerResponse bapiCategories(@PathVariable("profile") String profile, @RequestBody Map<String,Collection<String>> payload) {
		Collection<String> groups = payload.get("groups");
		// A missing or empty groups list is rejected before any adapter lookup, and the
		// RuntimeException becomes a 500 through handleThrowable.
		if(groups != null && !groups.isEmpty()) {
			Map<String, ? extends Collection<BapiFunction>> catalogue = lookupAdapter(profile).bapi().catalogue(groups);
			return new SapControllerResponse(catalogue);
		} else {
			throw new RuntimeException("Invalid request body. The body must contain a 'groups' field defining a list of groups.");
		}
	}

	@GetMapping(path = "/rfc_table/fields")
	SapControllerResponse rfcTableFields(@PathVariable("profile") String profile, @RequestParam("table") String tableName) {
		// The parameter is already required by @RequestParam, so this check catches blank values
		// such as spaces.
		if(tableName == null || tableName.isBlank()) {
			throw new RuntimeException("Parameter 'table' must contain a valid table name in SAP.");
		}
		Collection<RfcTableField> fields = lookupAdapter(profile).rfc().tableFields(tableName);
		return new SapControllerResponse(Map.of("fields", fields));
	}

}

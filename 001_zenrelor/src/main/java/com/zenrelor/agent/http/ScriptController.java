/*
 * Exposes the script profiles over HTTP under /command_line_scripts/{profile}. Each handler
 * resolves the named ScriptProfile, then lists its scripts, returns one script's details, or runs
 * a script either synchronously or through the ProcessExecutor. Synchronous results are wrapped in
 * ResponseWrapper. Asynchronous runs return a task id that is later polled, with the state worked
 * out from the stored ProcessExecution. Errors are logged and still answered with HTTP 200,
 * carrying success false and the exception message.
 */
package com.zenrelor.agent.http;

import com.zenrelor.agent.async.ExecutionResult;
import com.zenrelor.agent.async.ProcessExecution;
import com.zenrelor.agent.async.ProcessExecutor;
import com.zenrelor.agent.config.ServiceProfileFactory;
import com.zenrelor.agent.script.ScriptConfigDTO;
import com.zenrelor.agent.script.ScriptExecutionInfo;
import com.zenrelor.agent.script.ScriptExecutionResult;
import com.zenrelor.agent.script.ScriptProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping( path = "/command_line_scripts/{profile}", produces = "application/json" )
class ScriptController {

	private static final Logger LOG = LoggerFactory.getLogger(ScriptController.class);

	private final ServiceProfileFactory<ScriptProfile> commands;
	private final ProcessExecutor processExecutor;

	ScriptController(ServiceProfileFactory<ScriptProfile> commands, ProcessExecutor processExecutor) {
		this.commands = commands;
		this.processExecutor = processExecutor;
	}

	@RequestMapping( path = "/list", method = RequestMethod.POST )
	ResponseWrapper list(@PathVariable("profile") String profile) {
		Collection<ScriptConfigDTO> result = commands.profile(profile).list();
		return ResponseWrapper.buildOk(result);
	}

	@RequestMapping( path = "/details", method = RequestMethod.POST )
	ResponseWrapper details(@PathVariable("profile") String profile, @RequestBody ScriptExecutionInfo scriptExecutionInfo) {
		// The id is validated before the profile is resolved, so a bad id fails without any
		// profile lookup.
		scriptExecutionInfo.validateId();
		ScriptConfigDTO result = commands.profile(profile).details(scriptExecutionInfo.getScriptId());
		return ResponseWrapper.buildOk(result);
	}

	@RequestMapping( path = "/execute", method = RequestMethod.POST )
	ResponseWrapper execute(@PathVariable("profile") String profile, @RequestBody ScriptExecutionInfo scriptExecutionInfo) {
		scriptExecutionInfo.validateId();
		ScriptExecutionResult result = commands.profile(profile).execute(scriptExecutionInfo);
		return ResponseWrapper.buildOk(result);
	}

	@RequestMapping( path = "/async/execute", method = RequestMethod.POST)
	Map<String,Object> executeAsync(@PathVariable("profile") String profile, @RequestBody ScriptExecutionInfo executionInfo) {
		// Checked on each call because the constructor does not check the executor.
		Assert.notNull(processExecutor, "ProcessExecutor is not injected");
		executionInfo.validateId();
		String taskId = commands.profile(profile).executeAsync(executionInfo, processExecutor);
		return buildAsyncResponse("task_id", taskId);
	}

	@RequestMapping( path = "/async/result", method = RequestMethod.GET)
	Map<String,Object> checkAsyncResult(@PathVariable("profile") String profile, @RequestParam("task_id") String taskId) {
		Assert.notNull(processExecutor, "ProcessExecutor is not injected");
		return buildAsyncResponse("result", buildAsyncResult(taskId));
	}

	/**
	 * Unlike SapController, failures are reported with status 200, so clients must read the
	 * success field to detect them.
	 */
	@ExceptionHandler(Exception.class)
	ResponseEntity<?> handleException(Exception e) {
		LOG.warn("script error", e);
		return Responses.json(HttpStatus.OK, ResponseWrapper.buildFailed(e));
	}

	/**
	 * The state is derived as follows: no stored execution gives NOT_FOUND; otherwise a null from
	 * ScriptExecutionResult.from is taken as RUNNING, and any result as COMPLETE.
	 */
	private ExecutionResult<ScriptExecutionResult> buildAsyncResult(String taskId) {
		ScriptExecutionResult result;
		ExecutionResult.State state;
		ProcessExecution execution = processExecutor.execution(taskId);
		if(execution == null) {
			 result = null;
			 state = ExecutionResult.State.NOT_FOUND;
		} else {
			result = ScriptExecutionResult.from(execution);
			state = result == null ? ExecutionResult.State.RUNNING : ExecutionResult.State.COMPLETE;
		}
		return new ExecutionResult<>(state, result);
	}

	private static Map<String,Object> buildAsyncResponse(String key, Object value) {
		// Insertion order keeps success ahead of the data key in the serialized JSON.
		Map<String,Object> result = new LinkedHashMap<>(2);
		result.put("success", true);
		result.put(key, value);
		return result;
	}



	/**
	 * Its public final fields form the JSON body; a failure pairs success false with a null result
	 * and the exception message in error, and a success has a null error.
	 */
	static class ResponseWrapper {

		public final boolean success;
		public final Object result;
		public final String error;

		private ResponseWrapper(boolean success, Object result, String error) {
			this.success = success;
			this.result = result;
			this.error = error;
		}

		static ResponseWrapper buildFailed(Exception e) {
			return new ResponseWrapper(false, null, e.getMessage());
		}

		static ResponseWrapper buildOk(Object result) {
			return new ResponseWrapper(true, result, null);
		}

	}

}

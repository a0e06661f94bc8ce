/*
 * Sends requests through WebServices.processRequestWrapper to a locally running server and checks
 * the parsed results. The four cases are a JSON company request, a form request to the ID service
 * with name-value pairs and a token, an ID service call without a token whose status comes from
 * the HTTP code, and a connection that fails. Each test builds its RequestInfo with the request
 * helper, and shared test state is reset after each one.
 */
package com.Sydavio.Core.Integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.Sydavio.ProjectTeams.Integration.ProjectTeamsMobileMessages;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests through WebServices to the running stand-in server (stubs/run.sh). */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest
{
	@After
	public void tearDown()
	{
		com.Sydavio.ProjectTeams.Activities.TestSupport.reset();
	}

	/**
	 * Only the server name, auth URL, request type, body, response class and result holder vary
	 * between tests; requestType fills two constructor positions, and the remaining arguments are
	 * the same fixed values for every test.
	 */
	private static <T extends WebServicesUtil.Response> WebServicesUtil.RequestInfo<T> request(String serverName, String authUrl,
			String requestType, MobileMessages.Request request, Class<T> responseClass, WebServicesUtil.ProcessRequestResult result)
	{
		return new WebServicesUtil.RequestInfo<T>(null, true, "WebServicesTest", requestType, false, -1, result, null, null,
				serverName, authUrl, requestType, request, responseClass);
	}

	@Test
	public void companyRequestSendsItsFieldsAsJsonAndReadsTheAnswer() throws Exception
	{
		MobileMessages.MobileGetMyProjectsRequest req = new MobileMessages.MobileGetMyProjectsRequest();
		req.UserToken = "alice;acme-alice-pw";
		// Asks for the first page of two projects.
		req.Limit = 2;
		req.Offset = 0;
		MobileMessages.MobileGetMyProjectsResponse response = new WebServices<MobileMessages.MobileGetMyProjectsResponse>().processRequestWrapper(
				request(null, "https://localhost/RemoteWeb", "MobileGetMyProjectsRequest", req,
						MobileMessages.MobileGetMyProjectsResponse.class, new WebServicesUtil.ProcessRequestResult()));

		assertTrue(response.IsSuccessResponse());
		assertEquals(2, response.MyProjects.length);
		assertEquals("Harbor Tower", response.MyProjects[0].ProjectName);
		// Offset 0 plus the 2 projects returned gives a next offset of 2.
		assertEquals(2, response.NextOffset);
		assertEquals("c-alice", response.MyContactInfo.ContactId);
	}

	@Test
	public void idServiceFormRequestCarriesThePairsAndTheToken() throws Exception
	{
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("search", "glob"));
		WebServicesUtil.RequestInfo<MobileMessages.NIDGetOrganizationsByNameSearchResponse> ri = request(null, "https://localhost/",
				"orgs", new MobileMessages.MobileNIDAssociateUserHostRequest(), MobileMessages.NIDGetOrganizationsByNameSearchResponse.class,
				new WebServicesUtil.ProcessRequestResult());
		// The pairs and the ID service token are set after construction; they make this a form
		// request rather than a JSON body.
		ri.nameValuePairs = pairs;
		ri.nidUserToken = "alice-secret";

		MobileMessages.NIDGetOrganizationsByNameSearchResponse response = new WebServices<MobileMessages.NIDGetOrganizationsByNameSearchResponse>().processRequestWrapper(ri);

		assertEquals(200, response.Status);
		assertEquals(1, response.organizations.length);
		assertEquals("Globex Engineering", response.organizations[0].name);
		assertFalse(response.organizations[0].connected);
	}

	@Test
	public void statusFallsBackToTheHttpCodeAndTheDescriptionIsNeverNull() throws Exception
	{
		// Without a token the ID service answers 401 with no Status of its own.
		WebServicesUtil.RequestInfo<MobileMessages.NIDUserTermsStatusResponse> ri = request("localhost", null, "users/terms",
				new MobileMessages.NIDUserTermsStatusRequest(), MobileMessages.NIDUserTermsStatusResponse.class, new WebServicesUtil.ProcessRequestResult());
		ri.nameValuePairs = new ArrayList<NameValuePair>();
		// A GET with an empty pair list and no token, so the service refuses it.
		ri.requestMethod = "GET";

		MobileMessages.NIDUserTermsStatusResponse response = new WebServices<MobileMessages.NIDUserTermsStatusResponse>().processRequestWrapper(ri);

		// The body carries no Status, so the response takes the HTTP code, 401.
		assertEquals(401, response.Status);
		assertFalse(response.IsSuccessResponse());
		assertNotNull(response.StatusDescription);
		assertNull(response.terms);
	}

	@Test
	public void unreachableServerGivesNullWithTheErrorMessage() throws Exception
	{
		WebServicesUtil.ProcessRequestResult result = new WebServicesUtil.ProcessRequestResult();
		MobileMessages.GetSupportedVersionRequest req = new MobileMessages.GetSupportedVersionRequest();
		req.ClientVersions = ProjectTeamsMobileMessages.getInstance().getClientVersions();
		WebServicesUtil.RequestInfo<MobileMessages.GetSupportedVersionResponse> ri = request(null, "https://localhost:1/RemoteWeb",
				"GetSupportedVersionRequest", req, MobileMessages.GetSupportedVersionResponse.class, result);
		ri.singleTry = false;

		// On a failed connection the wrapper returns null and puts the error text into the result
		// object passed in.
		assertNull(new WebServices<MobileMessages.GetSupportedVersionResponse>().processRequestWrapper(ri));
		// The error message doubles as the assertion message, so a failure shows the actual text.
		assertTrue(result.ErrorMessage, result.ErrorMessage.contains("Connect"));
		assertTrue(result.Message.length() > 0);
	}
}

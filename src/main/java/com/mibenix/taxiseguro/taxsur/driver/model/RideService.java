/*
 * Model of one ride service as seen by the driver app, filled either from a server JSON payload or
 * field by field through setters. The JSON constructor reads a "data" object holding "service" and
 * "passenger" objects. It copies ids, status and mode codes, voucher and cost figures, passenger
 * name, origin and destiny, and three timestamps into fields. It also keeps the raw data object
 * and its configuration and taximeter strings. The no-arg constructor instead sets every field to
 * zero, empty string or null for callers that populate it afterwards. Fields are package-private,
 * so classes in this package can read them without the getters.
 */
package com.mibenix.taxiseguro.taxsur.driver.model;

import android.util.Log;

import com.mibenix.taxiseguro.taxsur.driver.library.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RideService {
	/**
	 * driverId, vehicleId, scheduleDate, localId, vehicleStateCode and email are never read from
	 * JSON; they stay 0 or null after the JSON constructor until a setter fills them.
	 */
	int		driverId;
	int		vehicleId;
	Date	scheduleDate;
	
	int		remoteId;
	int		localId;
	String	uniqueId;
	int		typeCode;
	int		statusCode;
	int		remoteStatusCode;
	String	clientName;
	String	clientLastname;
	String	originAddress;
	String	originComplement;
	double	originLatitude;
	double	originLongitude;
	String	originCity;
	String	destinyAddress;
	String	destinyComplement;
	double	destinyLatitude;
	double	destinyLongitude;
	String	destinyCity;
	String	voucherCode;
	String	voucherBillingMode;
	double	voucherUnits;
	double	voucherValue;
	double	tripCost;
	double	voucherValueDriver;
	double	voucherValueCompany;
	int		dispatchModeCode;
	int		assignmentModeCode;
	int		paymentModeCode;
	int		vehicleStateCode;
	Date	startedAt;
	Date	finishedAt;
	Date	createdAt;
	/**
	 * Holds the inner "data" object, not the argument passed to the constructor.
	 */
	JSONObject jsonServiceObject;
	String	email;
	String	jsonServiceString;
	String	jsonConfigurationString;
	String	jsonTaximeterValueString;
	
	/**
	 * Every read sits in one try block, so the first missing or mistyped required key ends
	 * parsing. Fields after it keep Java defaults: 0, or null for strings and dates, unlike the
	 * no-arg constructor's empty strings. For example, a payload without "voucherCode" leaves
	 * voucherCode, every origin and destiny field, the dates and the stored JSON all unset, while
	 * typeCode and the mode codes are already filled. A null argument raises a
	 * NullPointerException, which is not caught here.
	 */
	public RideService(JSONObject jsonServiceObject) {
		try {
			// The ride data holds the service and the passenger objects
			JSONObject jsonServiceObjectTemp = jsonServiceObject.getJSONObject("data");
			JSONObject jsonObjectService = jsonServiceObjectTemp.getJSONObject("service");
			JSONObject jsonObjectClient = jsonServiceObjectTemp.getJSONObject("passenger");
			
			// Only remoteId, uniqueId and remoteStatusCode have their own fallbacks (0, "", 0), so
			// their absence does not abort the remaining reads.
			try {
				remoteId				= jsonObjectService.getInt("id");
			} catch (Exception e) {
				remoteId = 0;
			}
			
			try {
				uniqueId				= jsonObjectService.getString("uniqueId");
			} catch (Exception e) {
				uniqueId = "";
			}

			// typeCode and statusCode have no fallback; a missing one stops parsing before the
			// mode codes.
			typeCode				= jsonObjectService.getInt		("typeCode");
			statusCode				= jsonObjectService.getInt		("statusCode");
			
			try {
				remoteStatusCode	= jsonObjectService.getInt		("remoteStatusCode");
			} catch (Exception e) {
				remoteStatusCode = 0;
			}
			
			assignmentModeCode	= jsonObjectService.getInt		("idAssignmentMode");
			dispatchModeCode	= jsonObjectService.getInt		("idDispatchMode");
			paymentModeCode		= jsonObjectService.getInt		("idPaymentMode");
			
			// tripCode, observations and passengerPhone are read into locals only, yet they still
			// count as required: a missing key aborts the rest of the constructor.
			String		tripCode = jsonObjectService.getString  ("tripCode");
			
			voucherCode			= jsonObjectService.getString	("voucherCode");
			voucherBillingMode	= jsonObjectService.getString	("voucherBillingMode");
			voucherValue		= jsonObjectService.getDouble	("voucherValue");
			voucherUnits		= jsonObjectService.getDouble	("voucherUnits");
			tripCost			= jsonObjectService.getDouble	("tripCost");
			voucherValueDriver	= jsonObjectService.getDouble	("voucherValueDriver");
			voucherValueCompany	= jsonObjectService.getDouble	("voucherValueCompany");

			String   observations	= jsonObjectService.getString("observations");
			
			clientName			= jsonObjectClient.getString	("name");
			clientLastname		= jsonObjectClient.getString	("lastname");
			String   passengerPhone	= jsonObjectClient.getString	("cellphoneNumber");
			
			originLatitude		= jsonObjectService.getDouble	("originLatitude");
			originLongitude 	= jsonObjectService.getDouble	("originLongitude");
			originAddress		= jsonObjectService.getString	("originAddress");
			originComplement	= jsonObjectService.getString	("originAddressComplement");
			originCity			= jsonObjectService.getString	("originCity");

			destinyAddress		= jsonObjectService.getString	("destinyAddress");
			destinyComplement	= jsonObjectService.getString	("destinyAddressComplement");
			destinyCity			= jsonObjectService.getString	("destinyCity");
			destinyLatitude		= jsonObjectService.getDouble	("destinyLatitude");
			destinyLongitude	= jsonObjectService.getDouble	("destinyLongitude");

			// The three timestamps are fetched with getString, so each must be present in the
			// service object; their conversion depends on Utils.string2Date.
			createdAt			= Utils.string2Date (jsonObjectService.getString("createdAt" 	));
			finishedAt			= Utils.string2Date (jsonObjectService.getString("finishedAt"	));
			startedAt			= Utils.string2Date (jsonObjectService.getString("startedAt" 	));
			
			// The raw JSON is stored last, so any earlier failure leaves jsonServiceObject and the
			// three JSON strings null.
			this.jsonServiceObject			= jsonServiceObjectTemp;
			this.jsonServiceString			= jsonServiceObjectTemp.toString();
			// configuration and taximeterValues are taken from the data object, not from the
			// service object, and kept as strings for later parsing elsewhere.
			this.jsonConfigurationString	= jsonServiceObjectTemp.getString("configuration");
			this.jsonTaximeterValueString	= jsonServiceObjectTemp.getString("taximeterValues");

		} catch (JSONException e) {
			// The failure is only logged; the caller still gets a partly filled object with no
			// sign of the error.
			Log.e("JSONException service: ", e.getMessage());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Gives non-null empty strings for every String field, so callers can use them before setters
	 * run; dates and the JSON object stay null.
	 */
	public RideService() {
		driverId				= 0;
		vehicleId				= 0;
		remoteId				= 0;
		localId					= 0;
		uniqueId				= "";
		typeCode				= 0;
		statusCode				= 0;
		remoteStatusCode		= 0;
		assignmentModeCode		= 0;
		dispatchModeCode		= 0;
		paymentModeCode			= 0;
		
		clientName				= "";
		clientLastname			= "";
		originAddress			= "";
		originComplement		= "";
		originLatitude			= 0;
		originLongitude			= 0;
		originCity				= "";
		destinyAddress			= "";
		destinyComplement		= "";
		destinyCity				= "";
		destinyLatitude			= 0;
		destinyLongitude		= 0;
		voucherCode				= "";
		voucherBillingMode		= "";
		voucherUnits			= 0;
		voucherValue			= 0;
		tripCost				= 0;
		voucherValueDriver		= 0;
		voucherValueCompany		= 0;
		vehicleStateCode		= 0;
	    scheduleDate			= null;
		startedAt				= null;
		finishedAt				= null;
		createdAt				= null;
		jsonServiceObject 		= null;
		email					=	"";
		jsonServiceString		=	"";
		jsonConfigurationString	=	"";
		jsonTaximeterValueString=	"";
	}
	
	
	public String getClientLastname() {
		return clientLastname;
	}


	public String getClientName() {
		return clientName;
	}


	public Date getCreatedAt() {
		return createdAt;
	}


	public String getDestinyAddress() {
		return destinyAddress;
	}


	public String getDestinyCity() {
		return destinyCity;
	}


	public String getDestinyComplement() {
		return destinyComplement;
	}


	public double getDestinyLatitude() {
		return destinyLatitude;
	}


	public double getDestinyLongitude() {
		return destinyLongitude;
	}


	public int getDriverId() {
		return driverId;
	}


	public String getEmail() {
		return email;
	}


	public Date getFinishedAt() {
		return finishedAt;
	}


	public String getJsonConfigurationString() {
		return jsonConfigurationString;
	}


	public JSONObject getJsonServiceObject() {
		return jsonServiceObject;
	}


	public String getJsonServiceString() {
		return jsonServiceString;
	}


	public String getJsonTaximeterValueString() {
		return jsonTaximeterValueString;
	}


	public String getOriginAddress() {
		return originAddress;
	}


	public String getOriginCity() {
		return originCity;
	}


	public String getOriginComplement() {
		return originComplement;
	}


	public double getOriginLatitude() {
		return originLatitude;
	}


	public double getOriginLongitude() {
		return originLongitude;
	}


	public Date getScheduleDate() {
		return scheduleDate;
	}


	public int getServiceAssignmentModeCode() {
		return assignmentModeCode;
	}


	public int getServiceDispatchModeCode() {
		return dispatchModeCode;
	}


	public int getServiceLocalId() {
		return localId;
	}
	
	public int getServicePaymentModeCode() {
		return paymentModeCode;
	}
	
	/**
	 * The getters and setters named getServiceX or setServiceX map to the shorter field names, for
	 * example getServiceRemoteId reads remoteId.
	 */
	public int getServiceRemoteId() {
		return remoteId;
	}
	
	/**
	 * Returns remoteStatusCode, the value read from "remoteStatusCode", which is 0 when the key
	 * was absent.
	 */
	public int getServiceRemoteStateCode() {
		return remoteStatusCode;
	}
	
	/**
	 * Returns statusCode from the "statusCode" key, kept apart from the remote status code.
	 */
	public int getServiceStateCode() {
		return statusCode;
	}
	
	public int getServiceTypeCode() {
		return typeCode;
	}
	
	public String getServiceUniqueId() {
		return uniqueId;
	}

	public Date getStartedAt() {
		return startedAt;
	}

	public double getTripCost() {
		return tripCost;
	}


	public int getVehicleId() {
		return vehicleId;
	}
	
	public int getVehicleStateCode() {
		return vehicleStateCode;
	}
	
	public String getVoucherBillingMode() {
		return voucherBillingMode;
	}
	
	public String getVoucherCode() {
		return voucherCode;
	}
	
	public double getVoucherUnits() {
		return voucherUnits;
	}
	
	public double getVoucherValue() {
		return voucherValue;
	}
	
	public double getVoucherValueCompany() {
		return voucherValueCompany;
	}
	
	public double getVoucherValueDriver() {
		return voucherValueDriver;
	}
	
	public void setClientLastname(String clientLastname) {
		this.clientLastname = clientLastname;
	}
	
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
	
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
	
	public void setDestinyAddress(String destinyAddress) {
		this.destinyAddress = destinyAddress;
	}
	
	public void setDestinyCity(String destinyCity) {
		this.destinyCity = destinyCity;
	}
	
	public void setDestinyComplement(String destinyComplement) {
		this.destinyComplement = destinyComplement;
	}
	
	public void setDestinyLatitude(double destinyLatitude) {
		this.destinyLatitude = destinyLatitude;
	}
	
	public void setDestinyLongitude(double destinyLongitude) {
		this.destinyLongitude = destinyLongitude;
	}
	
	public void setDriverId(int driverId) {
		this.driverId = driverId;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFinishedAt(Date finishedAt) {
		this.finishedAt = finishedAt;
	}
	
	public void setJsonConfigurationString(String jsonConfigurationString) {
		this.jsonConfigurationString = jsonConfigurationString;
	}

	public void setJsonServiceObject(JSONObject jsonServiceObject) {
		this.jsonServiceObject = jsonServiceObject;
	}

	
	public void setJsonServiceString(String jsonServiceString) {
		this.jsonServiceString = jsonServiceString;
	}

	public void setJsonTaximeterValueString(String jsonTaximeterValueString) {
		this.jsonTaximeterValueString = jsonTaximeterValueString;
	}

	public void setOriginAddress(String originAddress) {
		this.originAddress = originAddress;
	}

	public void setOriginCity(String originCity) {
		this.originCity = originCity;
	}

	public void setOriginComplement(String originComplement) {
		this.originComplement = originComplement;
	}

	public void setOriginLatitude(double originLatitude) {
		this.originLatitude = originLatitude;
	}

	public void setOriginLongitude(double originLongitude) {
		this.originLongitude = originLongitude;
	}

	public void setScheduleDate(Date scheduleDate) {
		this.scheduleDate = scheduleDate;
	}

	public void setServiceAssignmentModeCode(int serviceAssignmentModeCode) {
		this.assignmentModeCode = serviceAssignmentModeCode;
	}

	public void setServiceDispatchModeCode(int serviceDispatchModeCode) {
		this.dispatchModeCode = serviceDispatchModeCode;
	}

	public void setServiceLocalId(int localId) {
		this.localId = localId;
	}

	public void setServicePaymentModeCode(int servicePaymentModeCode) {
		this.paymentModeCode = servicePaymentModeCode;
	}

	public void setServiceRemoteId(int remoteId) {
		this.remoteId = remoteId;
	}

	public void setServiceRemoteStateCode(int remoteStatusCode) {
		this.remoteStatusCode = remoteStatusCode;
	}

	public void setServiceStateCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setServiceTypeCode(int currentServiceTypeCode) {
		this.typeCode = currentServiceTypeCode;
	}

	public void setServiceUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void setStartedAt(Date startedAt) {
		this.startedAt = startedAt;
	}

	public void setTripCost(double tripCost) {
		this.tripCost = tripCost;
	}

	public void setVehicleId(int vehicleId) {
		this.vehicleId = vehicleId;
	}

	public void setVehicleStateCode(int vehicleStateCode) {
		this.vehicleStateCode = vehicleStateCode;
	}

	public void setVoucherBillingMode(String voucherBillingMode) {
		this.voucherBillingMode = voucherBillingMode;
	}

	public void setVoucherCode(String voucherCode) {
		this.voucherCode = voucherCode;
	}

	public void setVoucherUnits(double voucherUnits) {
		this.voucherUnits = voucherUnits;
	}

	public void setVoucherValue(double voucherValue) {
		this.voucherValue = voucherValue;
	}

	

	public void setVoucherValueCompany(double voucherValueCompany) {
		this.voucherValueCompany = voucherValueCompany;
	}

	public void setVoucherValueDriver(double voucherValueDriver) {
		this.voucherValueDriver = voucherValueDriver;
	}

}

/*
 * Static helpers shared across the app for dates, JSON messages, money and display text. Dates
 * move as strings in the pattern yyyy-MM-dd HH:mm:ss: date2String and string2Date convert in each
 * direction, currentDateTime chains the two, and stringDate2HumanDateString parses a string, hands
 * it to date2HumanDateString, which then passes the result through TranslateDate. getJsonAction
 * pulls the "action" name from a raw message, and getJsonActionCode turns such a name into a
 * number. The last field is 0 for an unknown name, which includes the empty string getJsonAction
 * returns on failure. No mutable state is shared, because every formatter is built inside the call
 * that uses it.
 */
package com.mibenix.taxiseguro.taxsur.driver.library;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.mibenix.taxiseguro.taxsur.driver.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members; the one field is the log tag, so nothing here depends on the order of
 * calls.
 */
public class Utils {
	/**
	 * Used only by string2JSONObjectData for Log.e. The other methods report errors through
	 * System.err or printStackTrace.
	 */
	static String logTag = "UTILS"; 	

	/**
	 * Rewrites English month abbreviations into Spanish, so default-locale output from
	 * date2HumanDateString reads in Spanish. Only these four are swapped, and the other
	 * abbreviations pass through unchanged. The match is case-sensitive and can fire anywhere in
	 * the text, not just on a month: a string holding "Dec" comes back holding "Dic".
	 */
	public static String TranslateDate(String fecha){
		// String.replace already swaps every occurrence and returns the same text when there is
		// none, so each contains check only skips a no-op.
		if(fecha.contains("Jan")){
			fecha = fecha.replace("Jan","Ene");
		}
		if(fecha.contains("Apr")){
			fecha = fecha.replace("Apr","Abr");
		}
		if(fecha.contains("Aug")){
			fecha = fecha.replace("Aug","Ago");
		}
		if(fecha.contains("Dec")){
			fecha = fecha.replace("Dec","Dic");
		}
		return fecha;
	}
	
	/**
	 * Formats now with date2String and parses it back with string2Date, which drops the
	 * milliseconds: the returned Date is truncated to the whole second. Both steps use the default
	 * time zone, so the round trip keeps the same wall-clock time.
	 */
	public static Date currentDateTime(){
		return Utils.string2Date(Utils.date2String(new Date()));
	}
	public static String currentDateTimeString(){
		DateFormat dateFormat;
		// Same pattern as date2String, so the result can go straight back into string2Date. A new
		// SimpleDateFormat per call means no formatter instance is shared between threads.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return (dateFormat.format(new Date()));	
	}

	/**
	 * formato selects the style: 0 gives date only, 1 gives date and time, and 2 gives time only,
	 * each in the device's default locale. The formatted text then passes through TranslateDate.
	 */
	public static String date2HumanDateString(Date fecha, int formato){
		String retorno = "00-00-0000 00:00:00";
		//una manera de formatear y mostrar la fecha
		DateFormat formateador[] = new DateFormat[3];
		formateador[0] = DateFormat.getDateInstance(); //04/01/2014 (Varia dependiendo el Local)		
		formateador[1] = DateFormat.getDateTimeInstance();//04/01/2014 14:00:00 (Varia dependiendo el Local)
		formateador[2] = DateFormat.getTimeInstance(); //14:00:00 (Varia dependiendo el Local	)	
		
		// Any formato outside 0..2 throws ArrayIndexOutOfBoundsException, so the starting
		// placeholder value is never what gets returned.
		retorno = formateador[formato].format(fecha).toString();
		return Utils.TranslateDate(retorno);
	}
	
	
	/**
	 * Inverse of string2Date. Seconds are the finest unit kept, and the default time zone sets the
	 * wall-clock fields.
	 */
	public static String date2String(Date fecha){
		DateFormat dateFormat;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return (dateFormat.format(fecha));		
	}

	

	/**
	 * Formats an amount with the default locale's currency grouping and decimal digits, but with
	 * the currency symbol blanked. For example, in a US English locale 1234.5 becomes "$1,234.50",
	 * and with the blank symbol it comes out as "1,234.50". Negative amounts keep the locale's
	 * negative form.
	 */
	public static String double2Currency(double cantidad){
		//Formateador de conversion de numero a dinero o moneda
		NumberFormat formatoMoneda = NumberFormat.getCurrencyInstance();
		String retorno = "";
		//Se quita el simbolo de moneda
		DecimalFormat df = (DecimalFormat)formatoMoneda;
		// getDecimalFormatSymbols hands back a copy, so the edited symbols only take effect once
		// setDecimalFormatSymbols stores them back.
		DecimalFormatSymbols simbolos = df.getDecimalFormatSymbols();
		simbolos.setCurrencySymbol("");
		df.setDecimalFormatSymbols(simbolos);
		// trim drops the space that some locale patterns place between the removed symbol and the
		// digits.
		retorno = formatoMoneda.format(cantidad).trim();
		return retorno;
	}
	
	
	/**
	 * Reads the top-level "action" string from a JSON message. Text that isn't a JSON object, or
	 * an object with no "action" key, gives the empty string, and the error goes to System.err.
	 */
	public static String getJsonAction(String jsonString){
		String retorno = "";
		try{
			JSONObject jsonPack = new JSONObject(jsonString);
			retorno = jsonPack.getString("action");
		}
		catch (JSONException	 e) {
			System.err.println("Error procesando JSON:");
			System.err.println(e.getMessage());
		}
		catch (Exception e) {
			System.err.println("Error procesando JSON:");
			System.err.println(e.getMessage());
		}	
		return retorno;
	}
	
	
	
	
	/**
	 * Maps a message action name to its numeric code. Names are compared exactly and
	 * case-sensitively, in the order of the chain. Codes come in blocks with gaps between them;
	 * for example, 9 and 36 to 39 are never returned.
	 */
	public static int getJsonActionCode(String jsonAction){
		int retorno = 0;
		// A null name, an empty name or any name not in the chain leaves the result at 0, so 0 is
		// the only "unknown" value.
		if(jsonAction != null){
			if(jsonAction.length() != 0){
				if(jsonAction.equals("geoserverLogIn")){
					retorno = 1;
				}
				else if(jsonAction.equals("mobileLogInAck")){
					retorno = 2;
				}
				else if(jsonAction.equals("mobileLogOut")){
					retorno = 3;
				}
				else if(jsonAction.equals("geoserverLogOutAck")){
					retorno = 4;
				}
				else if(jsonAction.equals("geoserverChatMessage")){
					retorno = 5;
				}
				else if(jsonAction.equals("mobileChatMessage")){
					retorno = 6;
				}
				else if(jsonAction.equals("geoserverChatMessageAck")){
					retorno = 7;
				}
				else if(jsonAction.equals("geoserverCrmChatMessageAck")){
					retorno = 8;
				}				
				else if(jsonAction.equals("geoserverTaxiServiceSolicitude")){
					retorno = 10;
				}
				else if(jsonAction.equals("mobileAcceptTaxiServiceSolicitude")){
					retorno = 11;
				}
				else if(jsonAction.equals("geoserverAcceptTaxiServiceSolicitudeAck")){
					retorno = 12;
				}
				else if(jsonAction.equals("mobileDeclineTaxiServiceSolicitude")){
					retorno = 13;
				}
				else if(jsonAction.equals("geoserverDeclineTaxiServiceSolicitudeAck")){
					retorno = 14;
				}
				else if(jsonAction.equals("mobileTimeoutTaxiServiceSolicitude")){
					retorno = 15;
				}
				else if(jsonAction.equals("geoserverTimeoutTaxiServiceSolicitudeAck")){
					retorno = 16;
				}


				else if(jsonAction.equals("geoserverScheduledTaxiServiceSolicitude")){
					retorno = 17;
				}
				else if(jsonAction.equals("mobileAcceptScheduledTaxiServiceSolicitude")){
					retorno = 18;
				}
				else if(jsonAction.equals("geoserverAcceptScheduledTaxiServiceSolicitudeAck")){
					retorno = 19;
				}
				else if(jsonAction.equals("mobileCancelScheduledTaxiServiceSolicitude")){
					retorno = 20;
				}
				else if(jsonAction.equals("geoserverCancelScheduledTaxiServiceSolicitudeAck")){
					retorno = 21;
				}				
				else if(jsonAction.equals("mobilePostponeScheduledTaxiServiceSolicitude")){
					retorno = 22;
				}
				else if(jsonAction.equals("geoserverPostponeScheduledTaxiServiceSolicitudeAck")){
					retorno = 23;
				}				
				
				
				else if(jsonAction.equals("geoserverNotificationPendingScheduledTaxiService")){
					retorno = 24;
				}
				else if(jsonAction.equals("mobileAcceptNotificationPendingScheduledTaxiService")){
					retorno = 25;
				}
				else if(jsonAction.equals("geoserverAcceptNotificationPendingScheduledTaxiServiceAck")){
					retorno = 26;
				}
				else if(jsonAction.equals("mobileCancelNotificationPendingScheduledTaxiService")){
					retorno = 27;
				}
				else if(jsonAction.equals("geoserverCancelNotificationPendingScheduledTaxiServiceAck")){
					retorno = 28;
				}				
				else if(jsonAction.equals("mobilePostponeNotificationPendingScheduledTaxiService")){
					retorno = 29;
				}
				else if(jsonAction.equals("geoserverPostponeNotificationPendingScheduledTaxiServiceAck")){
					retorno = 30;
				}				

				
				else if(jsonAction.equals("geoserverScheduledTaxiServiceReminder")){
					retorno = 31;
				}
				else if(jsonAction.equals("mobileScheduledTaxiServiceReminderAccept")){
					retorno = 32;
				}					
				else if(jsonAction.equals("mobileScheduledTaxiServiceReminderPostpone")){
					retorno = 33;
				}					
				else if(jsonAction.equals("mobileScheduledTaxiServiceReminderCancel")){
					retorno = 34;
				}
				else if(jsonAction.equals("mobileStartScheduledTaxiServiceNow")){
					retorno = 35;
				}


				


				
				
				else if(jsonAction.equals("mobilePositionReport")){
					retorno = 40;
				}
				else if(jsonAction.equals("geoserverPositionReportAck")){
					retorno = 41;
				}
				else if(jsonAction.equals("mobileVehicleStatus")){
					retorno = 42;
				}
				else if(jsonAction.equals("geoserverVehicleStatusAck")){
					retorno = 43;
				}
				else if(jsonAction.equals("mobileGpsStatus")){
					retorno = 44;
				}
				else if(jsonAction.equals("geoserverGpsStatusAck")){
					retorno = 45;
				}
				


				
				
				else if(jsonAction.equals("mobileNotifyTaxiServiceDriverArrival")){
					retorno = 62;
				}
				else if(jsonAction.equals("geoserverNotifyTaxiServiceDriverArrivalAck")){
					retorno = 63;
				}
				else if(jsonAction.equals("mobileNotifyTaxiServicePassengerPickedUp")){
					retorno = 64;
				}
				else if(jsonAction.equals("geoserverNotifyTaxiServicePassengerPickedUpAck")){
					retorno = 65;
				}
				else if(jsonAction.equals("mobileFinishTaxiService")){
					retorno = 66;
				}
				else if(jsonAction.equals("geoserverFinishTaxiServiceAck")){
					retorno = 67;
				}
				else if(jsonAction.equals("mobileCancelTaxiService")){
					retorno = 68;
				}
				else if(jsonAction.equals("geoserverCancelTaxiServiceAck")){
					retorno = 69;
				}
				else if(jsonAction.equals("geoserverNotifyTaxiServiceCanceled")){
					retorno = 70;
				}
				else if(jsonAction.equals("mobileNotifyTaxiServiceCanceledAck")){
					retorno = 71;
				}
				
				
				



				else if(jsonAction.equals("mobileNotifyVehicleAlert")){
					retorno = 90;
				}
				else if(jsonAction.equals("geoserverNotifyVehicleAlertAck")){
					retorno = 91;
				}				

				
				
				
				else if(jsonAction.equals("crmNotifyTaxiServiceScheduledAssigned")){
					retorno = 110;
				}
				else if(jsonAction.equals("geoserverNotifyTaxiServiceScheduledAssigned")){
					retorno = 111;
				}
				else if(jsonAction.equals("crmNotifyTaxiServiceScheduledCanceled")){
					retorno = 112;
				}
				else if(jsonAction.equals("geoserverNotifyTaxiServiceScheduledCanceled")){
					retorno = 113;
				}
				else if(jsonAction.equals("crmNotifyTaxiServiceScheduledEdited")){
					retorno = 114;
				}
				else if(jsonAction.equals("geoserverNotifyTaxiServiceScheduledEdited")){
					retorno = 115;
				}				




				else if(jsonAction.equals("crmNotifyTaxiServiceScheduledAssignedGeodriver")){
					retorno = 130;
				}
				else if(jsonAction.equals("geoserverNotifyTaxiServiceScheduledAssignedGeodriver")){
					retorno = 131;
				}
				else if(jsonAction.equals("crmNotifyTaxiServiceScheduledCanceledGeodriver")){
					retorno = 132;
				}
				else if(jsonAction.equals("geoserverNotifyTaxiServiceScheduledCanceledGeodriver")){
					retorno = 133;
				}
				else if(jsonAction.equals("crmNotifyTaxiServiceScheduledEditedGeodriver")){
					retorno = 134;
				}
				else if(jsonAction.equals("geoserverNotifyTaxiServiceScheduledEditedGeodriver")){
					retorno = 135;
				}				
				
				
				else if(jsonAction.equals("crmTaxiServiceScheduledCandidateSolicitude")){
					retorno = 136;
				}
				else if(jsonAction.equals("geoserverTaxiServiceScheduledCandidateSolicitude")){
					retorno = 137;
				}					
				else if(jsonAction.equals("mobileAcceptTaxiServiceScheduledCandidateSolicitude")){
					retorno = 138;
				}
				else if(jsonAction.equals("geoserverAcceptTaxiServiceScheduledCandidateSolicitudeAck")){
					retorno = 139;
				}	
				else if(jsonAction.equals("mobileDeclineTaxiServiceScheduledCandidateSolicitude")){
					retorno = 140;
				}
				else if(jsonAction.equals("geoserverDeclineTaxiServiceScheduledCandidateSolicitudeAck")){
					retorno = 141;
				}	
				else if(jsonAction.equals("mobileTimeoutTaxiServiceScheduledCandidateSolicitude")){
					retorno = 142;
				}
				else if(jsonAction.equals("geoserverTimeoutTaxiServiceScheduledCandidateSolicitudeAck")){
					retorno = 143;
				}				
				
				


				else if(jsonAction.equals("mobileFinishAmbulanceService")){
					retorno = 150;
				}
				else if(jsonAction.equals("geoserverFinishAmbulanceServiceAck")){
					retorno = 151;
				}				
				


				
				
				
				
				else if(jsonAction.equals("geoserverNotifyDriverConnectionClosed")){
					retorno = 200;
				}
				else if(jsonAction.equals("geoserverNotifyAppNewVersion")){
					retorno = 201;
				}
				else if(jsonAction.equals("geoserverNotifyTaxiServiceAssignedMissed")){
					retorno = 202;
				}				
				
				
				
				else if(jsonAction.equals("crmChatMessage")){
					retorno = 300;
				}
				else if(jsonAction.equals("crmTaxiServiceSolicitude")){
					retorno = 301;
				}
				else if(jsonAction.equals("crmNotifyTaxiServiceCanceled")){
					retorno = 302;
				}
				else if(jsonAction.equals("crmChatMassiveMessage")){
					retorno = 303;
				}				


				else if(jsonAction.equals("crmTaxiServiceOffer")){
					retorno = 400;
				}
				else if(jsonAction.equals("geoserverTaxiServiceOfferSolicitude")){
					retorno = 401;
				}
				else if(jsonAction.equals("mobileTaxiServiceOfferSolicitudeAccept")){
					retorno = 402;
				}
				else if(jsonAction.equals("geoserverTaxiServiceOfferSolicitudeAcceptAck")){
					retorno = 403;
				}
				else if(jsonAction.equals("mobileTaxiServiceOfferSolicitudeDecline")){
					retorno = 404;
				}
				else if(jsonAction.equals("geoserverTaxiServiceOfferSolicitudeDeclineAck")){
					retorno = 405;
				}
				else if(jsonAction.equals("mobileTimeoutTaxiServiceOfferSolicitude")){
					retorno = 406;
				}
				else if(jsonAction.equals("geoserverTimeoutTaxiServiceOfferSolicitudeAck")){
					retorno = 407;
				}				
				
				//Servicios Programados Ofertados A Todos
				else if(jsonAction.equals("crmTaxiServiceScheduledOffer")){
					retorno = 420;
				}
				else if(jsonAction.equals("geoserverTaxiServiceScheduledOfferSolicitude")){
					retorno = 421;
				}
				else if(jsonAction.equals("mobileTaxiServiceScheduledOfferSolicitudeAccept")){
					retorno = 422;
				}
				else if(jsonAction.equals("geoserverTaxiServiceScheduledOfferSolicitudeAcceptAck")){
					retorno = 423;
				}
				else if(jsonAction.equals("mobileTaxiServiceScheduledOfferSolicitudeDecline")){
					retorno = 424;
				}
				else if(jsonAction.equals("geoserverTaxiServiceScheduledOfferSolicitudeDeclineAck")){
					retorno = 425;
				}
				else if(jsonAction.equals("mobileTimeoutTaxiServiceScheduledOfferSolicitude")){
					retorno = 426;
				}
				else if(jsonAction.equals("geoserverTimeoutTaxiServiceScheduledOfferSolicitudeAck")){
					retorno = 427;
				}					
				
				
				
				
				
				
				
				
				
				else if(jsonAction.equals("crmAirportServiceCandidateSolicitude")){
					retorno = 499;
				}				
				
				
				else if(jsonAction.equals("geoserverAirportServiceCandidateSolicitude")){
					retorno = 500;
				}
				else if(jsonAction.equals("mobileAcceptAirportServiceCandidateSolicitude")){
					retorno = 501;
				}				
				else if(jsonAction.equals("geoserverAcceptAirportServiceCandidateSolicitudeAck")){
					retorno = 502;
				}				

				
				else if(jsonAction.equals("mobileDeclineAirportServiceCandidateSolicitude")){
					retorno = 503;
				}				
				else if(jsonAction.equals("geoserverDeclineAirportServiceCandidateSolicitudeAck")){
					retorno = 504;
				}				
				else if(jsonAction.equals("mobileTimeoutAirportServiceCandidateSolicitude")){
					retorno = 505;
				}				
				else if(jsonAction.equals("geoserverTimeoutAirportServiceCandidateSolicitudeAck")){
					retorno = 506;
				}				
				
				
				else if(jsonAction.equals("geoserverAirportServiceSolicitude")){
					retorno = 510;
				}				
				
				else if(jsonAction.equals("mobileAcceptAirportServiceSolicitude")){
					retorno = 511;
				}				
				else if(jsonAction.equals("geoserverAcceptAirportServiceSolicitudeAck")){
					retorno = 512;
				}				

				
				else if(jsonAction.equals("mobileDeclineAirportServiceSolicitude")){
					retorno = 513;
				}				
				else if(jsonAction.equals("geoserverDeclineAirportServiceSolicitudeAck")){
					retorno = 514;
				}				
				else if(jsonAction.equals("mobileTimeoutAirportServiceSolicitude")){
					retorno = 515;
				}				
				else if(jsonAction.equals("geoserverTimeoutAirportServiceSolicitudeAck")){
					retorno = 516;
				}		

				else if(jsonAction.equals("geoserverNotificationPendingScheduledAirportService")){
					retorno = 517;
				}			
				

								
				
				else if(jsonAction.equals("crmNotifyAirportServiceScheduledAssigned")){
					retorno = 520;
				}				
				else if(jsonAction.equals("geoserverNotifyAirportServiceScheduledAssigned")){
					retorno = 521;
				}				
				else if(jsonAction.equals("mobileNotifyAirportServiceScheduledAssignedAck")){
					retorno = 522;
				}				
				else if(jsonAction.equals("crmNotifyAirportServiceScheduledCanceled")){
					retorno = 523;
				}				
				else if(jsonAction.equals("geoserverNotifyAirportServiceScheduledCanceled")){
					retorno = 524;
				}				
				else if(jsonAction.equals("mobileNotifyAirportServiceScheduledCanceledAck")){
					retorno = 525;
				}				
				else if(jsonAction.equals("crmNotifyAirportServiceScheduledEdited")){
					retorno = 526;
				}				
				else if(jsonAction.equals("geoserverNotifyAirportServiceScheduledEdited")){
					retorno = 527;
				}				
				else if(jsonAction.equals("mobileNotifyAirportServiceScheduledEditedAck")){
					retorno = 528;
				}				


				else if(jsonAction.equals("crmNotifyAirportServicePassengerEnterImmigration")){
					retorno = 540;
				}
				else if(jsonAction.equals("crmNotifyAirportServicePassengerLeaveImmigration")){
					retorno = 541;
				}
				else if(jsonAction.equals("crmNotifyAirportServicePassengerClaimedBaggage")){
					retorno = 542;
				}
				else if(jsonAction.equals("crmNotifyAirportServicePassengerReadyWaiting")){
					retorno = 543;
				}
				else if(jsonAction.equals("geoserverNotifyAirportServicePassengerEnterImmigration")){
					retorno = 544;
				}
				else if(jsonAction.equals("geoserverNotifyAirportServicePassengerLeaveImmigration")){
					retorno = 545;
				}
				else if(jsonAction.equals("geoserverNotifyAirportServicePassengerClaimedBaggage")){
					retorno = 546;
				}
				else if(jsonAction.equals("geoserverNotifyAirportServicePassengerReadyWaiting")){
					retorno = 547;
				}
				else if(jsonAction.equals("mobileNotifyAirportServicePassengerEnterImmigrationAck")){
					retorno = 548;
				}
				else if(jsonAction.equals("mobileNotifyAirportServicePassengerLeaveImmigrationAck")){
					retorno = 549;
				}
				else if(jsonAction.equals("mobileNotifyAirportServicePassengerClaimedBaggageAck")){
					retorno = 550;
				}
				else if(jsonAction.equals("mobileNotifyAirportServicePassengerReadyWaitingAck")){
					retorno = 551;
				}
				


				
				
			}
		}		
		return retorno;
	}
	
	
	
	
	
	
	
	
	
	
	
	/**
	 * True when Double.parseDouble accepts the text. That also covers surrounding whitespace,
	 * exponents such as "1e3", "NaN", "Infinity" and a trailing d or f suffix. An empty string
	 * gives false, while null throws NullPointerException, since only NumberFormatException is
	 * caught.
	 */
	public static boolean isNumeric(String str){
	  try{
	    double d = Double.parseDouble(str);
	  }catch(NumberFormatException nfe){
	    return false;
	  }
	  return true;
	}


	/**
	 * Rounds half up to places decimal digits. For example, round(1234.5, 0) gives 1235.0. A
	 * negative places is rejected before any work is done.
	 */
	public static double round(double value, int places) {
	    if (places < 0) throw new IllegalArgumentException();
	
	    // new BigDecimal(double) takes the exact binary value of the double, and NaN or an
	    // infinite value throws NumberFormatException here.
	    BigDecimal bd = new BigDecimal(value);
	    bd = bd.setScale(places, RoundingMode.HALF_UP);
	    return bd.doubleValue();
	}


	/**
	 * Puts the app's custom action bar (R.layout.action_bar) on the screen. With a listener, its
	 * back arrow shows and calls it.
	 */
	public static void setUpActionBar(AppCompatActivity activity, View.OnClickListener back){
		// Inflated with no parent, so the layout's root size attributes aren't applied. The bar's
		// own layout rules decide the size.
		View actionBarView = LayoutInflater.from(activity).inflate(R.layout.action_bar, null);
		// setDisplayOptions(int) replaces every option flag, so the title and home elements are
		// hidden and only the custom view shows. The activity must have a support action bar,
		// because the result of getSupportActionBar() is used without a check.
		activity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		activity.getSupportActionBar().setCustomView(actionBarView);
		if(back != null){
			View buttonBack = actionBarView.findViewById(R.id.imageViewBack);
			buttonBack.setVisibility(View.VISIBLE);
			buttonBack.setOnClickListener(back);
		}
	}

	/**
	 * Code 1 gives the "directo" text. Code 2 and every other value get the "programado" text,
	 * because that is also the starting value.
	 */
	public static String serviceDispatchModeCode2String(Context context, int serviceDispatchModeCode){
		String	retorno 					= context.getString(R.string.txt_modo_asignacion_servicio_programado);
		
		
		switch (serviceDispatchModeCode) {
			case 1: //directo
				retorno = context.getString(R.string.txt_modo_asignacion_servicio_directo);
				break;
			case 2: //programado
				retorno = context.getString(R.string.txt_modo_asignacion_servicio_programado);
				break;
			default:
				break;
		}
		
		return retorno;		
	}
	
	
	/**
	 * Codes 1, 2, 3, 7 and 9 have their own texts. Any other code, including 4, 5, 6 and 8, keeps
	 * the GPS-tracking text set at the start.
	 */
	public static String servicePaymentMode2String(Context context, int servicePaymentModeCode){
    	String retorno = context.getString(R.string.txt_tipo_servicio_rastreogps);
    			
		switch (servicePaymentModeCode) { 
			case 1: //efectivo
				retorno = context.getString(R.string.txt_tipo_servicio_efectivo);
				break;
			case 2: //vale
				retorno = context.getString(R.string.txt_tipo_servicio_vale);
				break;
			case 3: //pago electronico
				retorno = context.getString(R.string.txt_tipo_servicio_pago_electronico);
				break;
			case 7: //programado con vale
				retorno = context.getString(R.string.txt_modo_asignacion_servicio_programado_vale);
				break;
			case 9: //programado con pago electronico
				retorno = context.getString(R.string.txt_modo_asignacion_servicio_programado_pago_electronico);
				break;
            default:
            	break;
        }		
		return retorno;		
	}
	
	
	
	/**
	 * Codes 2 to 6 map to assigned, boarded, finished, rejected and canceled.
	 */
	public static String serviceStateCode2ServiceStateString(Context context, int serviceStateCode){
	    String retorno = context.getString(R.string.txt_service_state_unknown);
	    			
		switch (serviceStateCode) { 
			// Codes 0 and 1 give the same unknown text as the default branch, so any value outside
			// 2..6 reads as unknown.
			case 0:
					retorno = context.getString(R.string.txt_service_state_unknown);
				break;
			case 1:
					retorno = context.getString(R.string.txt_service_state_unknown);
				break;
			case 2:
					retorno = context.getString(R.string.txt_service_state_assigned);
				break;
			case 3:
					retorno = context.getString(R.string.txt_service_state_boarded);
				break;
			case 4:
					retorno = context.getString(R.string.txt_service_state_finished);
				break;
			case 5:
					retorno = context.getString(R.string.txt_service_state_rejected);
				break;
			case 6:
					retorno = context.getString(R.string.txt_service_state_canceled);
				break;
	        default:
	            break;
	    }		
	    return retorno;		
	}
	
	
	
	
	
	/**
	 * Returns null when the text doesn't match yyyy-MM-dd HH:mm:ss, so callers must check the
	 * result before use. The stack trace is printed.
	 */
	public static Date string2Date(String dateString){
	    SimpleDateFormat sdf;
	    Date date = null;
	    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	    try {		
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
			// failing: a month of 13 lands in January of the next year. Text after the seconds is
			// ignored.
			date = sdf.parse(dateString);		
	    } catch (ParseException e) {
			e.printStackTrace();				
	    }
	    return date;
	}
	
	
	
	/**
	 * Returns the object under the top-level "data" key. It returns null when the text is not a
	 * JSON object or when "data" is missing or not an object. Only JSONException is caught, and
	 * each failure is logged with logTag.
	 */
	public static JSONObject string2JSONObjectData(String jsonString){
		JSONObject	jsonPack		= null;
		JSONObject	jsonObject		= null;
		try{
			jsonPack = new JSONObject(jsonString);
			jsonObject = jsonPack.getJSONObject("data");
		}
		catch (JSONException e) {
			Log.e(Utils.logTag, "Error procesando JSON");
			Log.e(Utils.logTag, e.getMessage());
			Log.e(Utils.logTag, e.toString());
			e.printStackTrace();
			jsonObject = null;
		}		
		return jsonObject;
	
	}	
	
	
	
	/**
	 * Accepts yyyy-MM-dd HH:mm:ss or, failing that, yyyy/MM/dd HH:mm:ss, and then formats through
	 * date2HumanDateString with the same formato values 0..2. When neither pattern parses, the
	 * fixed "00-00-0000 00:00:00" text comes back instead of a date.
	 */
	public static String stringDate2HumanDateString(String fecha, int formato){
		String retorno = "00-00-0000 00:00:00";
	    SimpleDateFormat sdf;
	    Date date = null;
	    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    try {		
			date = sdf.parse(fecha);
	    } catch (ParseException e) {
	    		//Se intenta con el formato alterno
	    		sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	        // Second attempt with slashes. Text with slashes between the date parts fails the dash
	        // pattern above and is read here.
	        try {		
	    			date = sdf.parse(fecha);
	        } catch (ParseException e1) {
	    			return retorno;
	        }				
	    } catch (Exception e) {
			// Covers other failures of the first parse, such as a null input, and returns the same
			// placeholder text.
			return retorno;
	    }
	    // An unparsed date never reaches this line, because every failure path above has already
	    // returned.
	    retorno = Utils.date2HumanDateString(date, formato);
	    return retorno;
	}
	
	
	/**
	 * Fare from a unit count: costBase covers the first unitsBase units, and each unit past them
	 * adds unitCostAditional. The total is rounded to a whole number and then to the nearest
	 * multiple of 50, with halves going up. For example, units 101.3, base 100, costBase 4000 and
	 * unit cost 87 give 4000 + 1.3 × 87 = 4113.1, which rounds to 4113; 4113 / 50 = 82.26 rounds
	 * to 82, giving 4100. A total of 4125 gives 82.5, which rounds to 83, giving 4150.
	 */
	public static double units2CostBucaramanga(double units, double unitsBase, double costBase, double unitCostAditional){
		double retorno = 0.0d;
		// Negative when units is below unitsBase. The check that follows raises such a total back
		// up to costBase.
		double	totalCostAdditional		= (units - unitsBase) * unitCostAditional;
		retorno = costBase + totalCostAdditional;
		if(retorno < costBase){
			retorno = costBase;
		}
		// Runs before the multiple-of-50 step, so that step divides a whole number.
		retorno = round(retorno, 0);
		
		//Redondear al multiplo de 50 mas cercano
		retorno = round((retorno / 50), 0) * 50;		
		
		//Valores fijos durante 2018
		Calendar c = Calendar.getInstance();
		// The year comes from the device clock in the default time zone. When it matches, these
		// three unit counts replace the computed fare, but only on exact double equality with
		// units.
		if(c.get(Calendar.YEAR) == 2018){
			if(units == 112){			retorno = 6850;			}
			if(units == 240){			retorno = 13800;			}
			if(units == 333){			retorno = 18850;			}
		}
		return retorno;
	}

}

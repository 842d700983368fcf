package com.mibenix.taxiseguro.taxsur.driver.database;

import static org.junit.Assert.assertEquals;

import com.mibenix.taxiseguro.taxsur.driver.model.RideService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SQLiteHelperTest {

    private static final String SERVICE = "{\"action\":\"geoserverTaxiServiceSolicitude\",\"data\":{"
            + "\"service\":{\"id\":5001,\"typeCode\":2,\"statusCode\":2,\"idAssignmentMode\":1,\"idDispatchMode\":1,"
            + "\"idPaymentMode\":1,\"tripCode\":\"\",\"voucherCode\":\"\",\"voucherBillingMode\":\"money\",\"voucherValue\":0,"
            + "\"voucherUnits\":0,\"tripCost\":0,\"voucherValueDriver\":0,\"voucherValueCompany\":0,\"observations\":\"\","
            + "\"originLatitude\":4.6,\"originLongitude\":-74.08,\"destinyLatitude\":4.65,\"destinyLongitude\":-74.1,"
            + "\"originAddress\":\"Calle 10 # 5-20\",\"destinyAddress\":\"Calle 80 # 20-10\",\"originAddressComplement\":\"\","
            + "\"destinyAddressComplement\":\"\",\"originCity\":\"Bogotá\",\"destinyCity\":\"Bogotá\","
            + "\"createdAt\":\"2026-12-17 08:00:00\",\"startedAt\":\"2026-12-17 08:01:00\",\"finishedAt\":\"2026-12-17 08:30:00\"},"
            + "\"passenger\":{\"id\":301,\"name\":\"Ana\",\"lastname\":\"Ruiz\",\"cellphoneNumber\":\"3000000000\"},\"vehicle\":{}}}";

    private final SQLiteHelper helper = new SQLiteHelper(RuntimeEnvironment.getApplication());

    @Test
    public void aFinishedServiceIsListedForItsDriverAndVehicle() {
        helper.saveService(5, 51, "u-1", SERVICE, "{}", "{}", "2026-12-17 08:00:00", "Servicio", 2, "Aceptado", 2, "Automático");
        helper.saveService(5, 52, "u-2", SERVICE, "{}", "{}", "2026-12-17 08:00:00", "Servicio", 2, "Aceptado", 2, "Automático");
        helper.finishService("u-1", 3, "2026-12-17 08:30:00", SERVICE, "{}", "0");

        List<RideService> services = helper.getServices(5, 51, 2, 0);

        assertEquals(1, services.size());
        assertEquals("u-1", services.get(0).getServiceUniqueId());
        assertEquals("Calle 10 # 5-20", services.get(0).getOriginAddress());
    }

    @Test
    public void taximeterRowsAreReadBackPerServiceInOrder() {
        helper.saveTaximeter(5, "u-1", 5001, 2, SERVICE, "DISTANCE", 120.5);
        helper.saveTaximeter(5, "u-2", 5002, 2, SERVICE, "DISTANCE", 999);
        helper.saveTaximeter(5, "u-1", 5001, 2, SERVICE, "TIME", 15000);

        List<MyTaximeterTracking> rows = helper.getTaximetersByServiceUniqueId("u-1");

        assertEquals(2, rows.size());
        assertEquals("DISTANCE", rows.get(0).getMetric());
        assertEquals(120.5, rows.get(0).getValue(), 0);
        assertEquals("TIME", rows.get(1).getMetric());
        assertEquals(3, helper.getTaximetersAfterDate("2000-01-01 00:00:00").size());
    }
}

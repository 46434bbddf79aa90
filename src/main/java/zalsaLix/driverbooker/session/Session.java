/*
 * Holds one logged-in driver's state: ids, the API token, the driver profile, the booking-flow
 * flag, the requests the driver has taken, the currently selected request and the zone list. init
 * builds it from a validation response. Each mutator that receives a non-null Context then writes
 * the whole object back through SessionUtils.persistSession, so the stored copy follows the
 * in-memory one. Taken requests are keyed by BookingTransactionId, and addTakenRequest keeps that
 * list free of duplicates.
 */
package zalsaLix.driverbooker.session;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.ApiRequest.Objects.DriverInfo;
import zalsaLix.ApiRequest.Objects.DriverValidationResponse;
import zalsaLix.ApiRequest.Objects.Zone;

public class Session implements Serializable {
    private int userId;
    private int companyId;
    private String token;

    private DriverInfo driverInfo;
    private boolean isSimplifiedBookingFlow;
    /**
     * Changed only through addTakenRequest, removeTakenRequest and clearTakenRequests; callers
     * receive a read-only view of it.
     */
    private List<ClientRequest> takenRequests = new ArrayList<>();
    private ClientRequest selectedRequest = new ClientRequest();
    private List<Zone> zones;

    /**
     * Copies fields straight from the response. Taken requests go through addTakenRequest with a
     * null context, which drops duplicate transaction ids and avoids persisting a half-built
     * session.
     */
    public static Session init(DriverValidationResponse response, String token) {
        Session session = new Session();
        session.userId = response.UserValidation.UserId;
        session.companyId = response.CompanyInfo.Id;
        session.isSimplifiedBookingFlow = response.CompanyInfo.IsSimplifiedBookingFlow;
        session.driverInfo = response.DriverInfo;
        session.token = token;
        session.selectedRequest = new ClientRequest();
        List<ClientRequest> takenRequests = response.TakenRequests;
        session.clearTakenRequests();
        for(ClientRequest cr : takenRequests) {
            session.addTakenRequest(cr, null);
        }

        return session;
    }

    public int getUserId() {
        return userId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getToken() {
        return token;
    }

    public boolean isSimplifiedBookingFlow() {
        return isSimplifiedBookingFlow;
    }

    public DriverInfo getDriverInfo() {
        return driverInfo;
    }

    public ClientRequest getSelectedRequest() {
        return selectedRequest;
    }

    /**
     * Removes at most the first match. The break ends the loop right after the removal, so the
     * for-each iterator is never advanced over the modified list. The session is persisted even
     * when no id matched.
     */
    public void removeTakenRequest(int bookingTransactionId, Context context) {
        for(ClientRequest takenRequest : takenRequests) {
            if(bookingTransactionId == takenRequest.BookingTransactionId) {
                takenRequests.remove(takenRequest);
                break;
            }
        }
        SessionUtils.persistSession(this, context);
    }

    /**
     * A null context adds the request without persisting, as init does.
     */
    public void addTakenRequest(ClientRequest newRequest, Context context) {
        // Skip requests that are already taken
        for(ClientRequest clientRequest : takenRequests) {
            if(clientRequest.BookingTransactionId == newRequest.BookingTransactionId){
                return;
            }
        }
        takenRequests.add(newRequest);
        if(context != null) {
            SessionUtils.persistSession(this, context);
        }
    }

    /**
     * Read-only view of the live list, so later adds and removes show through it.
     */
    public List<ClientRequest> getTakenRequests() {
        return Collections.unmodifiableList(takenRequests);
    }

    private void clearTakenRequests() {
        takenRequests.clear();
    }

    public void setSelectedRequest(ClientRequest selectedRequest, Context context) {
        this.selectedRequest = selectedRequest;
        SessionUtils.persistSession(this, context);
    }

    /**
     * Linear scan by BookingTransactionId, the same key used for de-duplication.
     */
    public boolean isRequestTaken(int id) {
        for(ClientRequest clientRequest : takenRequests) {
            if(clientRequest.BookingTransactionId == id)
                return true;
        }
        return false;
    }

    public void setZones(List<Zone> zones) {
        this.zones = zones;
    }

    public List<Zone> getZones() {
        return zones;
    }

    /**
     * Returns 0 when driver info or its preferences are missing; otherwise returns the driver's
     * request filter distance in kilometres.
     */
    public int getMaxRequestDistance() {
        Integer maxRequestDistance = 0;
        if(getDriverInfo() != null) {
            if(getDriverInfo().Preferences != null) {
                maxRequestDistance = getDriverInfo().Preferences.RequestsFilterDistanceKm;
            }
        }
        return maxRequestDistance;
    }
}

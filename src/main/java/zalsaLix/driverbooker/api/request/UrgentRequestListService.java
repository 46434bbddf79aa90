/*
 * Shares the instant request hub with ActiveMapRequestListService but turns on both switches.
 * Loads ask the server for the distance filter, and each hub merge also checks the distance
 * locally. The local check compares the device's last known location with the request's start
 * address, and it lets the request through when either location is missing.
 */
package zalsaLix.driverbooker.api.request;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import zalsaLix.ApiRequest.Objects.ClientRequest;
import zalsaLix.ApiRequest.Objects.Itinerary;
import zalsaLix.driverbooker.api.ApiService;
import zalsaLix.driverbooker.context.ContextProvider;
import zalsaLix.driverbooker.hub.Hub;
import zalsaLix.driverbooker.location.LocationUtil;
import zalsaLix.driverbooker.model.RequestType;
import zalsaLix.driverbooker.session.Session;

/**
 * Keeps the active instant requests, filtered by the driver's maximum request distance,
 * and notifies the driver about new ones.
 */
public class UrgentRequestListService extends BaseRequestListService {
    /**
     * Converts the metres from Location.distanceTo into kilometres for comparison with the
     * session's maximum distance.
     */
    private final int METERS_IN_KM = 1000;


    public UrgentRequestListService(Session session) {
        super(Hub.ACTIVE_INSTANT_REQUESTS_LIST, session);
    }

    @Override
    protected boolean isSuitableRequestType(ClientRequest request) {
        return (request.Type == RequestType.URGENT || request.Type == RequestType.CLIENT_URGENT);
    }

    @Override
    protected ApiService getServiceName() {
        return ApiService.TAKE_REQUEST;
    }

    @Override
    protected boolean shouldFilterByMaxDistance() {
        return true;
    }

    @Override
    protected boolean shouldNotifyAboutNewRequests() {
        return true;
    }

    /**
     * calculates distance between driver and client
     * if within maxdistance filtervalue (or a location is unknown) then true
     */
    @Override
    protected boolean isValidRequest(ClientRequest request) {

        // Because of &&, the radius check runs only after the base checks pass.
        return super.isValidRequest(request) && isRequestInRadius(request);
    }

    private boolean isRequestInRadius(ClientRequest request) {
        boolean inRadius = true;
        // The location is read for each request through ContextProvider's context, not the
        // service's context field.
        LocationManager locationManager = (LocationManager) ContextProvider.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location driverLocationCoords = LocationUtil.getLastKnownLocation(locationManager);

        Location clientLocation = null;
        Itinerary itinerary = request.getItinerary();
        if (itinerary != null && itinerary.getStartAddress() != null) {
            clientLocation = itinerary.getStartAddress().getLocation();
        }

        if (driverLocationCoords != null && clientLocation != null) {
            // Float division, so 3500 m becomes 3.5 km. With a maximum of 5 the request is kept,
            // with 3 it is dropped, and an equal distance counts as inside.
            float distance = driverLocationCoords.distanceTo(clientLocation) / METERS_IN_KM;
            inRadius = session.getMaxRequestDistance() >= distance;
        }
        return inRadius;
    }
}

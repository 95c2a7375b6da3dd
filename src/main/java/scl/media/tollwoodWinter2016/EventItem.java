package scl.media.tollwoodWinter2016;

public class EventItem {
    public String title;
    public String description;
    public String startTime;
    public String endTime;
    public int entrance;
    public String location;
    public String date;
    public int eventId;
    public Double latitude;
    public Double longitude;
    public String type;
    public String link;


    //creates a new Event object
    public EventItem(String eventId, String date, String startTime, String endTime, String entrance,
                     String description, String location, String latitude, String longitude, String title, String link, String type) {


        //add new types and locations pulled from databases to filter lists
        if (MainActivity.typeFilter.get(type) == null && !type.isEmpty()) {
            // Only types not yet in the map are added, and they start enabled. An existing
            // entry keeps the user's choice, and an empty type is never added.
            MainActivity.typeFilter.put(type, true);
        }

        if (MainActivity.locationFilter.get(location) == null && !location.isEmpty()) {
            // The same rule as for types applies to locations.
            MainActivity.locationFilter.put(location, true);
        }

        this.title = title;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
        // Non-numeric text throws NumberFormatException here. By then the filter maps have already
        // been updated.
        this.entrance = Integer.parseInt(entrance);
        this.location = location;
        this.date = date;
        this.eventId = Integer.parseInt(eventId);
        this.latitude = Double.parseDouble(latitude);
        this.longitude = Double.parseDouble(longitude);
        this.type = type;
        this.link = link;
    }
}

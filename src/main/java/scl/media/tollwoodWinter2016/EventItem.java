package scl.media.tollwoodWinter2016;

public class EventItem {
    public String title;
    public String description;
    public String organizer;
    public String venue;
    public int startTime;
    public String district;
    public String date;
    public int eventId;
    public Double latitude;
    public Double longitude;
    public String category;
    public String type;


    //creates a new Event object
    public EventItem(String eventId, String date, String organizer, String venue, String startTime,
                     String description, String district, String latitude, String longitude, String title, String type, String category) {


        //add new categories and locations pulled from databases to filter lists
        if (MainActivity.typeFilter.get(category) == null && !category.isEmpty()) {
            // Only categories not yet in the map are added, and they start enabled. An existing
            // entry keeps the user's choice, and an empty category is never added.
            MainActivity.typeFilter.put(category, true);
        }

        if (MainActivity.locationFilter.get(district) == null && !district.isEmpty()) {
            // The same rule as for categories applies to districts.
            MainActivity.locationFilter.put(district, true);
        }

        this.title = title;
        this.description = description;
        this.organizer = organizer;
        this.venue = venue;
        // Non-numeric text throws NumberFormatException here. By then the filter maps have already
        // been updated.
        this.startTime = Integer.parseInt(startTime);
        this.district = district;
        this.date = date;
        this.eventId = Integer.parseInt(eventId);
        this.latitude = Double.parseDouble(latitude);
        this.longitude = Double.parseDouble(longitude);
        this.category = category;
        this.type = type;
    }
}

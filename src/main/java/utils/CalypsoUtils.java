/*
 * Maps the numeric codes from CalypsoConstant to display text in Hebrew or English, and maps
 * profile names back to numbers. Each lookup searches a code array and uses the matching index
 * into parallel name arrays, so the code and name arrays must keep the same order and length. A
 * language equal to Profiles.HEBREW selects Hebrew, and any other value gives English. Codes with
 * no match give null, while profiles give an empty string or -1.
 */
package utils;

public class CalypsoUtils {

	/**
	 * This order sets the index used by both circumstance name arrays. ON_BOARD_CONTROL sits at
	 * index 3, ahead of PASSAGE, so the names must follow this order rather than the numeric order
	 * of the constants.
	 */
	public static final byte[] 		circumstances 	= {CalypsoConstant.Circumstances.UNSPECIFIED , CalypsoConstant.Circumstances.ENTRY,
														CalypsoConstant.Circumstances.EXIT		 , CalypsoConstant.Circumstances.ON_BOARD_CONTROL ,
														CalypsoConstant.Circumstances.PASSAGE	 , CalypsoConstant.Circumstances.TEST,
														CalypsoConstant.Circumstances.INTERCHANGE_ENTRY , CalypsoConstant.Circumstances.INTERCHANGE_EXIT,
														CalypsoConstant.Circumstances.CANCELLATION ,
														CalypsoConstant.Circumstances.LOADING_WITH_USING , CalypsoConstant.Circumstances.LOADING,
														CalypsoConstant.Circumstances.APPLICATION_ISSUING, CalypsoConstant.Circumstances.INVALIDATION};
																			
	
	public static final String[] 	circumstancesHebrew = {"לא מוגדר" , "כניסה",
															"יציאה" , "ביקורת",
															"מעבר" , "טסט",
															"מעבר כניסה" , "מעבר יציאה",
															"ביטול" , "טעינה עם שימוש",
															"טעינה" , "הנפקת יישום",
															"פסול"};
	
	
	public static final String[] 	circumstancesEnglish = {"Unspecified" , "Entry",
															"Exit", "On board control",
															 "Passage", "Test",
															 "Interchange entry",
															"Interchange exit",
															"Cancellation", "Loading with using",
															"Loading", "Application issuing",
																		 "Invalidation"};
	
	/**
	 * getPriceTitle uses index 0 for entries, 1 for cancellation and 2 for loading, so both
	 * language arrays must keep that order.
	 */
	public static final String[] 	priceTitleEnglish = {"you have been charged " , "you have been repaid ", "you have loaded "};
	public static final String[] 	priceTitleHebrew = {"חויבת ב-", "\u05d6\u05bb\u05db\u05bc\u05b5\u05d9\u05ea\u05b8 \u05d1-", "טענת "};
	
	/**
	 * The codes are listed in ascending order from 0x00 to 0x0F, so each code's index equals its
	 * value and picks the same slot in the transport name arrays.
	 */
	public static final byte[] 		transportCode 	= {CalypsoConstant.TransportCode.UNSPECIFIED , CalypsoConstant.TransportCode.URBAN_BUS ,
														CalypsoConstant.TransportCode.INTERURBAN_BUS, CalypsoConstant.TransportCode.SUBWAY,
														CalypsoConstant.TransportCode.LIGHT_RAIL, CalypsoConstant.TransportCode.TRAIN,
														CalypsoConstant.TransportCode.FERRY_OR_BOAT , CalypsoConstant.TransportCode.TOLL,
														CalypsoConstant.TransportCode.PARKING , CalypsoConstant.TransportCode.TAXI,
														CalypsoConstant.TransportCode.TUNNEL_OR_BRIDGE , CalypsoConstant.TransportCode.REFILLING,
														CalypsoConstant.TransportCode.BREAK_DOWN, CalypsoConstant.TransportCode.REPAIR,
														CalypsoConstant.TransportCode.HIGH_SPEED_TRAIN, CalypsoConstant.TransportCode.OTHER};
																	

	
	// Hebrew
	public static final String[] 	transportCodeHebrew = 	{"לא מוגדר" , "אוטובוס עירוני",
														"אוטובוס בינעירוני" , "רכבת תחתית",
														"רכבת קלה" , "רכבת",
														"מעבורת או סירה" , "אגרה",
														"חניה" , "מונית",
														"מנהרה או גשר" , "מילוי חוזר",
														"התקלקל", "תיקון",
														"רכבת מהירה" , "אחר"};
															
																			
	// English
	public static final String[] 	transportCodeEnglish = 	{"Unspecified" , "Urban bus",
														"Interurban bus" , "Subway",
														"Light rail" , "Train",
														"Ferry or Boat" , "Toll",
														"Parking" , "Taxi",
														"Tunnel or Bridge" , "Refilling",
														"Break down", "Repair", "High speed train", "Other"};
	
	/**
	 * Helper: GetProfile Name
	 * @param profile
	 * @return String
	 */
	
	public static final String getProfileName(int profile, int language)
	{
		// This stays empty when the number is not in Profiles.profiles, for example 20, which
		// falls in the gap between 19 and 32.
		String profileName = "";
		for (int i = 0; i < CalypsoConstant.Profiles.profiles.length; i++)
		{
			// Profiles.profiles is not contiguous, so the position is found by search. Profile 32
			// matches at index 20 and gives "Child 5-10" in English.
			if (profile == CalypsoConstant.Profiles.profiles[i])
			{
				// Any language other than HEBREW, including unknown values, falls back to the
				// English names.
				if (language ==CalypsoConstant.Profiles.HEBREW)
					profileName = CalypsoConstant.Profiles.profileNamesHebrew[i];
				else if (language ==CalypsoConstant.Profiles.ENGLISH)
					profileName = CalypsoConstant.Profiles.profileNamesEnglish[i];
				else
					profileName = CalypsoConstant.Profiles.profileNamesEnglish[i];
				return profileName;
			}			
		}
		return profileName;
	}
	
	
	/**
	 * Helper: Get Profile Number
	 * @param profile
	 * @return int
	 */
	public static final int getProfileNumber(String profile)
	{
		
		for (int i = 0; i < CalypsoConstant.Profiles.profiles.length; i++)
		{
			// The match is exact and case-sensitive against either language, and a null name
			// throws NullPointerException at the equals call. For example, "Child 5-10" returns
			// 32.
			if (profile.equals (CalypsoConstant.Profiles.profileNamesEnglish[i] ) || profile.equals(CalypsoConstant.Profiles.profileNamesHebrew[i]))
			{
				return CalypsoConstant.Profiles.profiles[i];
			}			
		}
		// -1 means no match, because every profile number is zero or greater.
		return -1;
	}	
	
	/**
	 * Helper: Get Name of the Event Type
	 * @param type
	 *            use CalypsoConstant.Circumstances class
	 * @return String of Event Type
	 */
	public static final String getEventTypeName(byte type, int language)
	{
		for (int i = 0; i < circumstances.length; i++)
		{
			// A match returns the name with a trailing space added. For example, ON_BOARD_CONTROL
			// (0x04) is found at index 3.
			if (circumstances[i] == type)
				return (language == CalypsoConstant.Profiles.HEBREW) ? circumstancesHebrew[i] + " " : circumstancesEnglish[i] + " ";
		}
		// Codes that are not in circumstances, such as 0x08 or 0x0A, give null.
		return null;
	}	
	
	
	/**
	 * Helper: Get Transport Code Event Name
	 * @param transport
	 *           use CalypsoConstant.TransportCode class
	 * @return String of Transport Code
	 */
	public static final String getEventTransportCode(byte transport, int language)
	{
		for (int i = 0; i < transportCode.length; i++)
		{
			if (transportCode[i] == transport)
				return (language == CalypsoConstant.Profiles.HEBREW) ? transportCodeHebrew[i] : transportCodeEnglish[i];
		}
		// Values outside 0x00 to 0x0F give null.
		return null;
	}	
	

	
	/**
	 * Helper:get Price Title based on Circumstance
	 * @param circumstance
	 * @return price Title
	 */
	public static final String getPriceTitle (byte circumstance, int language)
	{
		// Only entry, cancellation and loading circumstances have a price title. The checks do not
		// overlap, so their order does not change the result.
		if (circumstance == CalypsoConstant.Circumstances.ENTRY || circumstance == CalypsoConstant.Circumstances.INTERCHANGE_ENTRY ) 
			return (language == CalypsoConstant.Profiles.HEBREW) ? priceTitleHebrew[0] : priceTitleEnglish[0];
		if (circumstance == CalypsoConstant.Circumstances.CANCELLATION )
			return (language == CalypsoConstant.Profiles.HEBREW) ? priceTitleHebrew[1] : priceTitleEnglish[1];
		if (circumstance == CalypsoConstant.Circumstances.LOADING || circumstance == CalypsoConstant.Circumstances.LOADING_WITH_USING)
			return (language == CalypsoConstant.Profiles.HEBREW) ? priceTitleHebrew[2] : priceTitleEnglish[2];
		
		// Every other circumstance, including EXIT and PASSAGE, has no title and gives null.
		return null;
	}
	
	


			
}

package utils;

/**
 * 
 *         /// L <---->  Little/Driver <---->  Calypso /// 
 *         /// B <---->  Big / Server<--------> Java /// 
 *         Java is both Little and Big
 *         Calypso se Big
 *         Driver se Little
 *         Driver send data in Big ,In reader is convert to Little , in reader to drive in calypso the data is sending to Big
 *         Server is send data to driver In big ( also server is big.)
 *          
  // Terminology
 
 Sale Agent – In the context of transportation-related value and application management, a sale
agent is a corporation, institution, or person responsible for loading and/or managing value
on a transportation contract and responsible for the definition of the contract structure of a
transportation contract. A sale agent may be a card-issuer.
 
 Operator - In the context of transportation-related value and application management, an
operator is an entity that accepts and/or validates journey tickets, permit tickets, promotional
passes or other tickets as payment for a service. The entity may be a government entity, a
public transit service, an airline, a merchant accepting a loyalty card or an event ticket.
Operators may be responsible for the definition of the content of transportation contracts.
 */

public class CalypsoConstant {

	// Manufacturer code
	public static final short ISRAEL = 886; // Israel United Calypso Manufacturer Code

	/**
	 * This is emitted as a single byte, so any value must fit in 0x00 to 0xFF.
	 */
	public static final byte VERSION_NUMBER = 0x00; // TODO: UPDATE THIS

	// Service Provider of ISRAEL
	public static final short EMPLOYEE = 999;

	/**
	 * Employee kinds are told apart only by these int codes, so every value must stay unique.
	 * CONTROL (4) and CONTROLLER (6) are separate codes. No constant uses 0.
	 */
	public static final class EmployeeType {
		public static final int DRIVER = 1;
		public static final int TECHNICIAN = 2;
		public static final int MANAGER = 3;
		public static final int CONTROL = 4;
		
		// new Employee
		public static final int OPERATION = 5;
		public static final int CONTROLLER = 6;
	}
	
	/**
	 * A driver card is either PERSONAL (1) or BACKUP (2). No constant uses 0.
	 */
	public static final class DriverCardType {
		public static final int PERSONAL = 1;
		public static final int BACKUP = 2;
	}

	/**
	 * Circumstances of the transaction, the circumstances of the processing.
	 * <br> <b> military / student / Partner:</b><br>
	 * Bit 1,2,3,4,5,6,7 = 0000000 Unspecified Bit 1,2,3,4,5,6,7 = 0000001 Entry
	 * Bit 1,2,3,4,5,6,7 = 0000010 Exit Bit 1,2,3,4,5,6,7 = 0000011 Passage Bit
	 * 1,2,3,4,5,6,7 = 0000100 Driver On board control Bit 1,2,3,4,5,6,7 =
	 * 0000101 Test (entered in blacklist or sequence anomaly)
	 * 
	 * <b> Driver / Technician </b> The driver or the technician may record into
	 * an EventsLog file(s) that one of the following circumstances has
	 * appeared: <br>
	 * Bit 1,2,3,4,5,6,7 = 0001100 The driver entered an ID inside the card with
	 * operational use of the validator Bit 1,2,3,4,5,6,7= 0001101 The driver
	 * entered an ID inside the card of the technician Bit 1,2,3,4,5,6,7 =
	 * 0010000 No card or a card not from the operator, while the validator is
	 * under operational use Bit 1,2,3,4,5,6,7 = 0011100 Loading with use Bit
	 * 1,2,3,4,5,6,7 = 0011101 Loading Bit 1,2,3,4,5,6,7 = 0011110 Application
	 * issuing Bit 1,2,3,4,5,6,7 = 0011111 Invalidation
	 */

	public static final class Circumstances {
		/**
		 * Each value is the seven-bit circumstance field from the table above, so it must stay
		 * below 0x80. 0x08, 0x0A and 0x0B have no constant.
		 */
		public static final byte UNSPECIFIED = 0x00;
		public static final byte ENTRY = 0x01;
		public static final byte EXIT = 0x02;
		public static final byte PASSAGE = 0x03;
		public static final byte ON_BOARD_CONTROL = 0x04;
		public static final byte TEST = 0x05;

		// Israel (from EventsLog)
		public static final byte INTERCHANGE_ENTRY = 0x06;
		/**
		 * Adding a circumstance here also needs matching entries in CalypsoUtils.circumstances,
		 * circumstancesHebrew and circumstancesEnglish, at the same index in all three. Without
		 * them, getEventTypeName returns null for the new code.
		 */
		public static final byte INTERCHANGE_EXIT = 0x07;
		public static final byte CANCELLATION = 0x09;

		// Driver / Technician circumstances
		public static final byte LOADING_WITH_USING = 0x0C;
		public static final byte LOADING = 0x0D;
		public static final byte APPLICATION_ISSUING = 0x0E;
		public static final byte INVALIDATION = 0x0F;
	}

	/**
	 * The TRANSPORT Code word is specific to the application module of the
	 * Shared Operator Card. This code word can be used at the discretion of the
	 * Operator. Please see Transport Code table below: <br>
	 * Bit 5,4,3,2,1 = 00000 Unspecified <br>
	 * Bit 5,4,3,2,1 = 00001 Urban bus (entered in blacklist or sequence
	 * anomaly) <br>
	 * Bit 5,4,3,2,1 = 00010 Interurban bus <br>
	 * Bit 5,4,3,2,1 = 00011 Subway <br>
	 * Bit 5,4,3,2,1 = 00100 Light rail <br>
	 * Bit 5,4,3,2,1 = 00101 Train <br>
	 * Bit 5,4,3,2,1 = 00110 Ferry or Boat <br>
	 * Bit 5,4,3,2,1 = 00111 Toll <br>
	 * Bit 5,4,3,2,1 = 01000 Parking <br>
	 * Bit 5,4,3,2,1 = 01001 Taxi <br>
	 * Bit 5,4,3,2,1 = 01010 Tunnel or Bridge <br>
	 * Bit 5,4,3,2,1 = 01011 Refilling <br>
	 * Bit 5,4,3,2,1 = 01100 Break down <br>
	 * Bit 5,4,3,2,1 = 01101 Repair <br>
	 * Bit 5,4,3,2,1 = 01110 High speed train <br>
	 * Bit 5,4,3,2,1 = 01111 Other <br>
	 * Other transport codes specific to operator may be used. Some of these
	 * transport codes may be used by the operator to recognize within the
	 * logbook events that are elements of the same transaction (e.g. taking and
	 * leaving a taxi) <br>
	 */

	public static final class TransportCode {
		/**
		 * Each value is the five-bit transport field, so codes 0x00 to 0x1F fit. Only the lower
		 * sixteen are named here.
		 */
		public static final byte UNSPECIFIED = 0x00;
		public static final byte URBAN_BUS = 0x01;
		public static final byte INTERURBAN_BUS = 0x02;
		public static final byte SUBWAY = 0x03;
		public static final byte LIGHT_RAIL = 0x04;
		public static final byte TRAIN = 0x05;
		public static final byte FERRY_OR_BOAT = 0x06;
		public static final byte TOLL = 0x07;
		public static final byte PARKING = 0x08;
		public static final byte TAXI = 0x09;
		public static final byte TUNNEL_OR_BRIDGE = 0x0A;
		public static final byte REFILLING = 0x0B;
		public static final byte BREAK_DOWN = 0x0C;
		public static final byte REPAIR = 0x0D;
		public static final byte HIGH_SPEED_TRAIN = 0x0E;
		/**
		 * CalypsoUtils.transportCode and its two name arrays stop at OTHER. A code above 0x0F,
		 * such as an operator-specific one, gets a null name from getEventTransportCode.
		 */
		public static final byte OTHER = 0x0F;
	}

	/**
	 * <b>Price Type</b><br>
	 * This word indicates how to read the PRICE AMOUNT, PRICE UNIT and to which
	 * Parking or TRANSPORT this value assigned for, please see table below:
	 * <br>
	 * Bit 2,1 = 00 Reserved for future use <br>
	 * Bit 2,1 = 01 The Bit 5,4,3,2,1 of section 9.3 contains the TRANSPORT Code
	 * word and the Bit 8,7,6 of section 9.3 contains the PRICE UNIT word.
	 * Credit or debit, see Bit 3 <br>
	 * Bit 2,1 = 10 The Bit 5,4,3,2,1 of section 9.3 contains the Parking Code
	 * word and the Bit 8,7,6 of section 9.3 contains the PRICE UNIT word.
	 * Credit or debit, see Bit 3 <br>
	 * Bit 2,1 = 11 The Bit 5,4,3,2,1 of section 9.3 contains the Parking Code
	 * word and the Bit 8,7,6 of section 9.3 contains the TRANSPORT Code word.
	 * Credit or debit, see Bit 3 <br>
	 * 
	 * 
	 * Bit 3 = 0 This word can be used by AVM to block all further transaction
	 * except for refill. The set bit is reset in blank contract, it indicates
	 * all the possible counter structure (TCNT x) programmed into the contract
	 * belong to the same. <br>
	 * Bit 3 = 1 Tariff Counter Type defined below in section 9.2.7 “TARIFF
	 * COUNTER TYPE” <br>
	 * Bit 4 = 0 Refill value block value increased by PRICE AMOUNT <br>
	 * Bit 4 = 1 Usage value block value decreased by PRICE AMOUNT <br>
	 */

	public static final class Tariff_Park {
		/**
		 * These values equal the two-bit field (bits 2,1) alone, range 0 to 3, not the whole byte.
		 * Isolate those two bits before comparing, because bits 3 and 4 carry the counter-type and
		 * credit/debit flags.
		 */
		public static final byte RFU = 0x00; 								// Reserved to future use
		public static final byte TRANSPORT = 0x01; 							// TRANSPORT Code word specified in Bit 5,4,3,2,1.
		public static final byte PARKING = 0x02; 							// Parking Code word specified in Bit 5,4,3,2,1.
		public static final byte PARKING_AND_TRANSPORT = 0x03; 				// Parking Code word specified in Bit 8,7,6, TRANSPORT Code
		// word specified in Bit 5,4,3,2,1.

	}

	/**
	 * <b> Tariff Counter Type</b><br>
	 * Bit 1,2,3 specify which Tariff Counter (TCNT1, [TCNT2, [, TCNT4]]) is used
	 * for the transaction, see below: <br>
	 * Bit 1,2,3 = 000 NOT USED <br>
	 * Bit 1,2,3 = 001 DATE. DATE JOURNEYS (Season Pass) <br>
	 * Bit 1,2,3 = 010 TOKEN (Stored Value) <br>
	 * Bit 1,2,3 = 011 MONETARY AMOUNT <br>
	 * Bit 1,2,3 = 100 RFU <br>
	 * Bit 1,2,3 = 101 RFU <br>
	 * Bit 1,2,3 = 110 RFU <br>
	 * Bit 1,2,3 = 111 RFU <br>
	 * 
	 */

	public static final class Tariff_Counter {
		/**
		 * Each value is the three-bit tariff counter field, range 0 to 7. Only 0 to 3 have a
		 * meaning; 4 to 7 are reserved.
		 */
		public static final byte NOT_USED = 0x00; 							// Indicate that no TCNTj is used for this transaction
		public static final byte DATE_JOURNEYS = 0x01; 						// TICKET. DATE JOURNEYS Pass (Season Pass)
		public static final byte TOKENS = 0x02; 							// TOKEN (Stored Value)
		public static final byte MONETARY_AMOUNT = 0x03; 					// MONETARY AMOUNT
		public static final byte RFU = 0x04; 								// Block value Unite for this tranksaction, RFU
		public static final byte RFU_5 = 0x05; 								// Block value Unite for this tranksaction, RFU
		public static final byte RFU_6 = 0x06; 								// Block value Unite for this tranksaction, RFU
		public static final byte RFU_7 = 0x07; 								// Block value Unite for this tranksaction, RFU

	}

	/**
	 * <b>TARIFF NAME</b><br>
	 * This word carries information on transaction type and Ticket nature. It
	 * may be interpreted as a character word specifying the nature of the
	 * transaction by Service Provider (Operator) and Driver displays
	 * respectively.<br>
	 * 
	 * Bit 1,2,3,4 = 0000 Reserved for future use <br>
	 * Bit 1,2,3,4 = 0001 JUST_NB<br>
	 * Bit 1,2,3 = 100 TOKEN (Stored Value) <br>
	 * Bit 11,2,3,4,5 = 100101 TICKET.SEASON, TICKET.JUST_VP1, TICKET.JUST_USG1
	 * <br>
	 * Bit 1,2,3,4 = 0010 TICKET.SEASON<br>
	 * Bit 1,2,3,4 = 0011 TICKET.JUST2<br>
	 * Bit 1,2,3,4 = 0100 TICKET. FREE_CERTIFICATE; TICKET.JUST_VP2<br>
	 * Bit 1,2,3,4 = 0101 TICKET. ONE DAY firm PARKLESS TICKET<br>
	 * Bit 1,2,3,4 = 0110 TICKET.STORED_VALUE<br>
	 * Bit 1,2,3,4 = 0111 TICKET.JUST_NB<br>
	 * Bit 1,2,3,4 = 0001 TICKET.SLIDING_SEASON<br>
	 * Bit 1,2,3,4,5,6 = 00101 TICKET. DAY<br>
	 * Bit 1,2,3,4,5,6 = 11001 TICKET. MONTH<br>
	 * Bit 1,2,3,4,5,6 = 10101 TICKET. WEEK<br>
	 * Bit 1,2,3,4,5,6 = 00011 TICKET. 2HMAX<br>
	 */

	public static final class Tariff_Name {
		/**
		 * The values run 0 to 8, so the field needs four bits. SLIDING_SEASON_PASS (0x08) is the
		 * only value that sets the fourth bit.
		 */
		public static final byte RFU = 0x00; 								// Reserved for future use
		public static final byte ONE_TIME_OR_MULTIRIDE = 0x01; 			// Single JOURNEYS (One-Time, One-Way) or multiRide (Multi-Journeys ticket)
		public static final byte SEASON_PASS = 0x02; 						// Season Pass (period Pass)
		public static final byte TRANSFER_TICKET = 0x03; 					// TRANSFER_TICKET Ticket
		public static final byte FREE_CERTIFICATE = 0x04; 					// FREE_CERTIFICATE of Service (permit)
		public static final byte PARK_AND_RIDE_SEASON_PASS = 0x05; 			// Park and Ride Season Pass
		public static final byte STORED_VALUE = 0x06; 						// Stored VALUE Pass
		public static final byte ONE_TIME_OR_MULTIRIDE_EXTENSION = 0x07; 	// Single JOURNEYS (One-Time, One-Way) or multiRide (Multi-Journeys ticket) – extension
		public static final byte SLIDING_SEASON_PASS = 0x08; 				// Sliding Season Pass

	}

	/**
	 * <b>VALIDATION DURATION UNIT</b><br>
	 * Bit 1,2 specifies the typical duration of the validity period of the
	 * ticket, see below
	 * 
	 * Bit 1,2 = 00 MONTH<br>
	 * Bit 1,2 = 01 WEEK<br>
	 * Bit 1,2 = 10 DAY<br>
	 * Bit 1,2 = 11 HALF_HOUR<br>
	 */
	public static final class ValidationDurationUnit {
		/**
		 * This is a two-bit field (bits 1,2) with all four values assigned. These are ints while
		 * most other field classes here use byte, so compare them after widening.
		 */
		public static final int MONTH = 0x00;
		public static final int WEEK = 0x01;
		public static final int DAY = 0x02;
		public static final int HALF_HOUR = 0x03;
	}

	/**
	 * <b>Period JOURNEYS UNIT</b><br>
	 * Bit 3,4 specifies the typical duration of the validity period of the
	 * ticket, see below
	 * 
	 * Bit 3,4 = 00 MONTH<br>
	 * Bit 3,4 = 01 WEEK<br>
	 * Bit 3,4 = 10 DAY<br>
	 * Bit 3,4 = 11 RFU <br>
	 */
	public static final class PeriodJourneysUnit {
		/**
		 * This is a two-bit field (bits 3,4). The numbering matches ValidationDurationUnit for
		 * MONTH, WEEK and DAY, but 3 is reserved here rather than HALF_HOUR.
		 */
		public static final int MONTH = 0x00;
		public static final int WEEK = 0x01;
		public static final int DAY = 0x02;
		public static final int RFU = 0x03;
	}

	/**
	 * <b>Contract Priority</b><br>
	 * Bit 8,7,6,5 Definition: Allows the validation terminal to Select the
	 * Priority Priority 0 has higher Priority than 1.
	 * 
	 * Bit 8,7,6,5 = 0000 CURRENT_SP or FREE_CERTIFICATE<br>
	 * Bit 8,7,6,5 = 0001 NEXT_SP (see note) <br>
	 * Bit 8,7,6,5 = 0010 CURRENT_RESTRICTED SP <br>
	 * Bit 8,7,6,5 = 0011 NEXT_RESTRICTED_SP (see note) <br>
	 * Bit 8,7,6,5 = 0100 CURRENT_MR_OR_SV <br>
	 * Bit 8,7,6,5 = 0101 NEXT_MR_OR_SV <br>
	 * Bit 8,7,6,5 = 0110 RFU <br>
	 * Bit 8,7,6,5 = 0111 RFU <br>
	 * Bit 8,7,6,5 = 1000 RFU <br>
	 * Bit 8,7,6,5 = 1001 RFU <br>
	 * Bit 8,7,6,5 = 1010 RFU <br>
	 * Bit 8,7,6,5 = 1011 RFU <br>
	 * Bit 8,7,6,5 = 1100 RFU <br>
	 * Bit 8,7,6,5 = 1101 INVALID <br>
	 * Bit 8,7,6,5 = 1110 ERASABLE <br>
	 * Bit 8,7,6,5 = 1111 ABSENT <br>
	 * 
	 * <small> Note 1: In case of a holder having at least one valid
	 * CURRENT_SP/ RESTRICTED_CURRENT_SP and one valid NEXT_SP/
	 * RESTRICTED_NEXT_SP, priority should be given to the CURRENT_SP/ RESTRICTED_CURRENT_SP </small> <small>
	 * Note 2: a PCx with priority set to 0001, 0011 or 0101 should refer to a
	 * higher priority Pre-CONTRACT with a CTR element that is identical to the
	 * CTR element in the lower priority contract. In a PTD or CT, these
	 * pre-Contracts will be referred by Contract Pointers and Validation for
	 * these lower priority contracts will be performed when the higher priority
	 * contract has been invalidated, or when no higher priority contract is
	 * present. </small>
	 * 
	 */
	public static final class ContractPriority {
		/**
		 * This is a four-bit field where a lower number wins. For example, CURRENT_SP_OR_FC (0) is
		 * chosen over NEXT_SP (1), and NEXT_SP over CURRENT_MR_SV (4).
		 */
		public static final int CURRENT_SP_OR_FC = 0x00;
		public static final int NEXT_SP = 0x01;
		public static final int CURRENT_RESTRICTED_SP = 0x02;
		public static final int NEXT_RESTRICTED_SP = 0x03;
		public static final int CURRENT_MR_SV = 0x04;
		public static final int NEXT_MR_SV = 0x05;
		// 6-12 reserved future use
		public static final int INVALID = 0x0D;
		public static final int ERASABLE = 0x0E;
		public static final int ABSENT = 0x0F;
	}

	/**
	 * <b>Transfer</b><br>
	 * The Number of free transfers or consumed transfers
	 * <ul>
	 * <li>Inuse: Years,Months,Weeks</li>
	 * <li>Number of transfers</li>
	 * </ul>
	 *
	 */
	public static final class SEASON_PASS {
		/**
		 * The decimal values are 20, 21 and 22. They do not share numbering with the MONTH, WEEK
		 * and DAY codes in ValidationDurationUnit or PeriodJourneysUnit.
		 */
		public static final int MONTH = 0x14; 								// Month: 20
		public static final int WEEK = 0x15; // Week: 21
		public static final int DAY = 0x16; // Day: 22
	}
	
	/// Israel New Add /// 
	
	// Details about Rider Profile
	public static final class Profiles {
		/**
		 * HEBREW and ENGLISH are the language selectors that every CalypsoUtils helper takes. Any
		 * other value falls back to English.
		 */
		public static final int HEBREW = 0;
		public static final int ENGLISH = 1;
		/**
		 * The codes are not contiguous: 20 to 31 and 44 to 50 are skipped. A name is therefore
		 * found by the position of its code here, not by using the code as an index. For example,
		 * code 32 sits at index 20, which gives "Child 5-10", and code 63 sits at index 44.
		 */
		public static final int[] profiles = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 32, 33, 34, 35, 36, 37,
										38, 39, 40, 41, 42, 43, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63};
		/**
		 * This array must have exactly as many entries as profiles (45), in the same order. An
		 * extra or missing name shifts every later profile onto the wrong label.
		 */
		public static final String[] profileNamesEnglish = {"Regular",
												"Adult",
												"Child",
												"Student",
												"Senior",
												"Diasbled",
												"Blind",
												"Deaf",
												"Unemployed",
												"Staff",
												"Military",
												"Resident",
												"Industrial",
												"Bus Transport Company",
												"Far Distance Transport",
												"Local Transport",
												"Commuter",
												"Animal",
												"Object",
												"Scholar",
												"Child 5-10",
												"Youth",
												"National Service",
												"Military Serving without Pay",
												"Police",
												"Jail Guard",
												"Kneset Member",
												"Kneset Guard",
												"National Insurance Eligible",
												"IDF or hostility disabled",
												"Immigrant living in rustic area",
												"Allocated for paper ticket of a blind person assitant",
												"Disabled on wheelchair in National rail",
												"Allocated to Regional Council Golan",
												"Allocated to Israeli Railways for South settlements residents",
												"Allocated to Israeli Railways for Valey residents",
												"Allocated to Israeli Railways for Ahiud residents",
												"Resident of Eilat",
												"Allocated to City Pass",
												"Allocated to Egged Taavura Ltd",
												"Allocated to Metropoline Public transportation Ltd",
												"Allocated to Ramallah Consolidation",
												"Allocated to South Transporters",
												"Operator Defined",
												"Old resident of Eilat"
		};
		
		/**
		 * This array follows the same order and length as profileNamesEnglish. getProfileNumber
		 * matches these strings exactly, including any trailing space.
		 */
		public static final String[] profileNamesHebrew = { "רגיל",
												"מבוגר",
												"ילד",
												"סטודנט",
												"ותיק",
												"נכה",
												"עיוור",
												"חירש",
												"מובטל",
												"צוות",
												"חייל",
												"תושב",
												"תעשייה",
												"חברת תחבורה ציבורית",
												"תחבורה מרחוק",
												"תחבורה מקומית",
												"נוסע",
												"בעל חיים",
												"עצם",
												"תלמיד",
												"ילד 5-10",
												"נוער",
												"שירות לאומי",
												"שירות צבאי ללא תשלום",
												"משטרה",
												"שירות בתי הסוהר",
												"חבר הכנסת",
												"משמר הכנסת",
												"זכאי ביטוח לאומי ",
												"נכה צהל",
												"מהגרים המתגוררים באזור כפרי",
												"כרטיס נייר עבור עוזר עיוור",
												"נכה על כסא גלגלים",
												"עבור מועצה איזורית גולן",
												"רכבת ישראל עבור תושבי הדרום",
												"רכבת ישראל עבור תושבי העמק",
												"רכבת ישראל עבור תושבי אחיהוד",
												"תושב אילת",
												"רכבת הקלה",
												"אגד תעבורה",
												"מטרופולין",
												"רמאללה",
												"מובילי הדרום",
												"מפעיל מוגדר",
												"תושב אילת ותיק"};
	}
}

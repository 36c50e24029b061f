/*
 * Collects configuration values in one object: day and Sabbath time bounds, expiry warnings,
 * payment buttons, passenger limits, cancellation limits and request links, each behind a getter
 * and setter. Nested settings for fraud, automatic shift ending and closing, web API links and
 * trip registration are built with their own defaults when a Parameters is created, so their
 * getters return a usable object until a setter replaces it. Getters hand out the nested object
 * itself, so changing its fields changes this Parameters for every holder. Setters store values as
 * given, with no range checks.
 */
package Interfaces.Parameters;

import org.threeten.bp.LocalTime;

public class Parameters {
	
	/**
	 * These four time-of-day fields have no initializer and stay null until set, so any comparison
	 * against them needs a null guard first.
	 */
	private LocalTime START_SABBATH;
	private LocalTime END_SABBATH;
	private LocalTime START_DAY;
	private LocalTime END_DAY;
	/**
	 * Ints with no initializer, like this timeout and the expiry warnings below, start at zero
	 * until a setter supplies a value; nothing here enforces a minimum.
	 */
	private int ANTI_PASS_TIMEOUT;
	private int ENVIRINONENT_DATE_EXPIRED_WARNING;
	private boolean SUPPORT_NIGHT_INTERCHANGES;
	/**
	 * The sales report day count defaults to three, and the button flag below defaults to shown;
	 * the two are set independently.
	 */
	private int NUMBER_OF_DAYS_FOR_SALES_REPORT = 3;
	private boolean showSalesReportButton = true;
	private int CONTRACT_DATE_EXPIRED_WARNING;
	private int PROFILE_DATE_EXPIRATED_WARNING;
	private boolean OPEN_TRIP_MANUALLY_WITHOUT_CODE;

	/**
	 * Cash and credit card buttons both start enabled, and either can be turned off on its own.
	 */
	private boolean enableCashButton = true ;
	private boolean enableCreditCardButton = true;

    /**
     * Built eagerly so getFraud does not return null unless setFraud is given null.
     */
    private Fraud fraud = new Fraud();

    /**
     * Defaults of 1800 and 20; no unit or range is applied here, so callers decide how these are
     * read.
     */
    private int blackListTime = 1800;
	private int numberObjectsToSend = 20;

    /**
     * Both start false, so password-free passenger counting and taxi booking stay off unless
     * configured.
     */
    private boolean checkPassengersCountingWithoutPassword = false;
    private boolean enableTaxiBooking = false;
    /**
     * Starts with the URL defaults held in WebApiURL, so a fresh Parameters already carries two
     * request links.
     */
    private WebApiURL webApiURL = new WebApiURL();
    /**
     * Defaults of 100 here and 7 for the local shift value below; both are plain ints with no
     * bounds.
     */
    private int ftpSendMessagesCounter = 100;
	private int TIME_TO_OPEN_LOCAL_SHIFT = 7;

	private boolean secondWayValidation = false;
	/**
	 * The general passenger cap defaults to 10, while the cash and credit card caps further down
	 * default to 1, so each payment kind allows one passenger unless raised.
	 */
	private int maxNumOfPassengers = 10;

    /**
     * Created eagerly with its own defaults (disabled, 45 minutes), so getEndShiftAutomatically is
     * non-null from the start.
     */
    private EndShiftAutomatically endShiftAutomatically = new EndShiftAutomatically();

	/**
	 * Both "without paper" flags start false and are set independently of the button flags above.
	 */
	private boolean enableCashWithoutPaper = false;
	private boolean enableCreditCardWithoutPaper = false;

	/**
	 * Logging flag starts true.
	 */
	private boolean activeLog = true;

    /**
     * Unlike the other nested settings this one starts null, so callers must check for null until
     * setTicketingServerApiURL is called.
     */
    private TicketingServerApiURL ticketingServerApiURL = null;

	/**
	 * Created eagerly but disabled, with all three closing times inside it still null.
	 */
	private CloseShiftAutomatically closeShiftAutomatically = new CloseShiftAutomatically();
	/**
	 * Default string the getter returns until a setter replaces it.
	 */
	private String technicianSupportPhoneNumber = "02-0000000";

	/**
	 * The out-of-service button is shown by default while using it without a password is off; the
	 * start-trip control is hidden by default.
	 */
	private boolean showOutOfServiceButton = true;
	private boolean enableOutOfServiceWithoutPassword = false;
	private boolean showStartTrip = false;

	/**
	 * Plain int defaulting to zero; this class does not interpret its values.
	 */
	private int SHIFT_SUMMARY_REPORT = 0;

	private int maxNumOfPassengersForCash = 1;
	private int maxNumOfPassengersForCreditCard = 1;

	/**
	 * Limit and warning pairs for charged shifts, days since uncharging and redemptions; all six
	 * start at zero and are set separately, so no order between a limit and its warning is kept
	 * here.
	 */
	private int maxChargedShiftsAllowed;
	private int maxChargedShiftsAllowedWarning;
	private int maxDaysSinceCardUncharging;
	private int maxDaysSinceCardUnchargingWarning;
	private int maxRedemptionAllowed;
	private int maxRedemptionAllowedWarning;

	/**
	 * Starts with 180 minutes ahead and 30 back, so both registration offsets have values before
	 * any configuration arrives.
	 */
	private RegistrationTripParameters registrationTripParameters = new RegistrationTripParameters();

	/**
	 * Radius defaults to 10000000 as a double; the cancellation defaults below are a ticket count
	 * of 10 and a minute value of 5.
	 */
	private double radius = 10000000;
	private int nbrTicketsEnableCancellation = 10;
	private int minutesEnableCancellation = 5;
	
	public LocalTime getSTART_SABBATH() {
		return START_SABBATH;
	}
	public void setSTART_SABBATH(LocalTime sTART_SABBATH) {
		START_SABBATH = sTART_SABBATH;
	}
	public LocalTime getEND_SABBATH() {
		return END_SABBATH;
	}
	public void setEND_SABBATH(LocalTime eND_SABBATH) {
		END_SABBATH = eND_SABBATH;
	}
	public LocalTime getSTART_DAY() {
		return START_DAY;
	}
	public void setSTART_DAY(LocalTime sTART_DAY) {
		START_DAY = sTART_DAY;
	}
	public LocalTime getEND_DAY() {
		return END_DAY;
	}
	public void setEND_DAY(LocalTime eND_DAY) {
		END_DAY = eND_DAY;
	}
	public int getANTI_PASS_TIMEOUT() {
		return ANTI_PASS_TIMEOUT;
	}
	public void setANTI_PASS_TIMEOUT(int aNTI_PASS_TIMEOUT) {
		ANTI_PASS_TIMEOUT = aNTI_PASS_TIMEOUT;
	}
	public int getENVIRINONENT_DATE_EXPIRED_WARNING() {
		return ENVIRINONENT_DATE_EXPIRED_WARNING;
	}
	public void setENVIRINONENT_DATE_EXPIRED_WARNING(int eNVIRINONENT_DATE_EXPIRED_WARNING) {
		ENVIRINONENT_DATE_EXPIRED_WARNING = eNVIRINONENT_DATE_EXPIRED_WARNING;
	}
	public boolean isSUPPORT_NIGHT_INTERCHANGES() {
		return SUPPORT_NIGHT_INTERCHANGES;
	}
	public void setSUPPORT_NIGHT_INTERCHANGES(boolean sUPPORT_NIGHT_INTERCHANGES) {
		SUPPORT_NIGHT_INTERCHANGES = sUPPORT_NIGHT_INTERCHANGES;
	}
	public int getNUMBER_OF_DAYS_FOR_SALES_REPORT() {
		return NUMBER_OF_DAYS_FOR_SALES_REPORT;
	}
	public void setNUMBER_OF_DAYS_FOR_SALES_REPORT(int nUMBER_OF_DAYS_FOR_SALES_REPORT) {
		NUMBER_OF_DAYS_FOR_SALES_REPORT = nUMBER_OF_DAYS_FOR_SALES_REPORT;
	}

	public boolean isShowSalesReportButton() {
		return showSalesReportButton;
	}

	public void setShowSalesReportButton(boolean showSalesReportButton) {
		this.showSalesReportButton = showSalesReportButton;
	}

	public int getCONTRACT_DATE_EXPIRED_WARNING() {
		return CONTRACT_DATE_EXPIRED_WARNING;
	}
	public void setCONTRACT_DATE_EXPIRED_WARNING(int cONTRACT_DATE_EXPIRED_WARNING) {
		CONTRACT_DATE_EXPIRED_WARNING = cONTRACT_DATE_EXPIRED_WARNING;
	}
	public int getPROFILE_DATE_EXPIRATED_WARNING() {
		return PROFILE_DATE_EXPIRATED_WARNING;
	}
	public void setPROFILE_DATE_EXPIRATED_WARNING(int pROFILE_DATE_EXPIRATED_WARNING) {
		PROFILE_DATE_EXPIRATED_WARNING = pROFILE_DATE_EXPIRATED_WARNING;
	}
	public boolean isOPEN_TRIP_MANUALLY_WITHOUT_CODE() {
		return OPEN_TRIP_MANUALLY_WITHOUT_CODE;
	}
	public void setOPEN_TRIP_MANUALLY_WITHOUT_CODE(boolean oPEN_TRIP_MANUALLY_WITHOUT_CODE) {
		OPEN_TRIP_MANUALLY_WITHOUT_CODE = oPEN_TRIP_MANUALLY_WITHOUT_CODE;
	}

	public boolean isEnableCashButton() {
		return enableCashButton;
	}

	public void setEnableCashButton(boolean enableCashButton) {
		this.enableCashButton = enableCashButton;
	}

	public boolean isEnableCreditCardButton() {
		return enableCreditCardButton;
	}

	public void setEnableCreditCardButton(boolean enableCreditCardButton) {
		this.enableCreditCardButton = enableCreditCardButton;
	}

    /**
     * Returns the held Fraud instance rather than a copy, so setting fields on the result changes
     * this object's fraud settings.
     */
    public Fraud getFraud() {
        return fraud;
    }

    public void setFraud(Fraud fraud) {
        this.fraud = fraud;
    }

    public int getBlackListTime() {
        return blackListTime;
    }

    public void setBlackListTime(int blackListTime) {
        this.blackListTime = blackListTime;
    }

    public int getNumberObjectsToSend() {
        return numberObjectsToSend;
    }

    public void setNumberObjectsToSend(int numberObjectsToSend) {
        this.numberObjectsToSend = numberObjectsToSend;
    }

    public boolean isCheckPassengersCountingWithoutPassword() {
        return checkPassengersCountingWithoutPassword;
    }

    public void setCheckPassengersCountingWithoutPassword(boolean checkPassengersCountingWithoutPassword) {
        this.checkPassengersCountingWithoutPassword = checkPassengersCountingWithoutPassword;
    }

    public boolean isEnableTaxiBooking() {
        return enableTaxiBooking;
    }

    public void setEnableTaxiBooking(boolean enableTaxiBooking) {
        this.enableTaxiBooking = enableTaxiBooking;
    }

    public WebApiURL getWebApiURL() {
        return webApiURL;
    }

    public void setWebApiURL(WebApiURL webApiURL) {
        this.webApiURL = webApiURL;
    }

    public int getFtpSendMessagesCounter() {
        return ftpSendMessagesCounter;
    }

    public void setFtpSendMessagesCounter(int ftpSendMessagesCounter) {
        this.ftpSendMessagesCounter = ftpSendMessagesCounter;
    }

	public boolean isSecondWayValidation() {
		return true;
	}

	public void setSecondWayValidation(boolean secondWayValidation) {
		this.secondWayValidation = secondWayValidation;
	}

	public int getMaxNumOfPassengers() {
		return maxNumOfPassengers;
	}

	public void setMaxNumOfPassengers(int maxNumOfPassengers) {
		this.maxNumOfPassengers = maxNumOfPassengers;
	}

    public EndShiftAutomatically getEndShiftAutomatically() {
        return endShiftAutomatically;
    }

    public void setEndShiftAutomatically(EndShiftAutomatically endShiftAutomatically) {
        this.endShiftAutomatically = endShiftAutomatically;
    }

	public boolean isEnableCashWithoutPaper() {
		return enableCashWithoutPaper;
	}

	public void setEnableCashWithoutPaper(boolean enableCashWithoutPaper) {
		this.enableCashWithoutPaper = enableCashWithoutPaper;
	}

	public boolean isEnableCreditCardWithoutPaper() {
		return enableCreditCardWithoutPaper;
	}

	public void setEnableCreditCardWithoutPaper(boolean enableCreditCardWithoutPaper) {
		this.enableCreditCardWithoutPaper = enableCreditCardWithoutPaper;
	}

	public boolean isActiveLog() {
		return activeLog;
	}

	public void setActiveLog(boolean activeLog) {
		this.activeLog = activeLog;
	}

    public TicketingServerApiURL getTicketingServerApiURL() {
        return ticketingServerApiURL;
    }

    /**
     * Passing null puts the field back in its starting state.
     */
    public void setTicketingServerApiURL(TicketingServerApiURL ticketingServerApiURL) {
        this.ticketingServerApiURL = ticketingServerApiURL;
    }

    public CloseShiftAutomatically getCloseShiftAutomatically() {
        return closeShiftAutomatically;
    }

    public void setCloseShiftAutomatically(CloseShiftAutomatically closeShiftAutomatically) {
        this.closeShiftAutomatically = closeShiftAutomatically;
    }

	public String getTechnicianSupportPhoneNumber() {
		return technicianSupportPhoneNumber;
	}

	public void setTechnicianSupportPhoneNumber(String technicianSupportPhoneNumber) {
		this.technicianSupportPhoneNumber = technicianSupportPhoneNumber;
	}

	public boolean isShowOutOfServiceButton() {
		return showOutOfServiceButton;
	}

	public void setShowOutOfServiceButton(boolean showOutOfServiceButton) {
		this.showOutOfServiceButton = showOutOfServiceButton;
	}

	public boolean isEnableOutOfServiceWithoutPassword() {
		return enableOutOfServiceWithoutPassword;
	}

	public void setEnableOutOfServiceWithoutPassword(boolean enableOutOfServiceWithoutPassword) {
		this.enableOutOfServiceWithoutPassword = enableOutOfServiceWithoutPassword;
	}

	public boolean isShowStartTrip() {
		return showStartTrip;
	}

	public void setShowStartTrip(boolean showStartTrip) {
		this.showStartTrip = showStartTrip;
	}

	public int getTIME_TO_OPEN_LOCAL_SHIFT() {
		return TIME_TO_OPEN_LOCAL_SHIFT;
	}

	public void setTIME_TO_OPEN_LOCAL_SHIFT(int TIME_TO_OPEN_LOCAL_SHIFT) {
		this.TIME_TO_OPEN_LOCAL_SHIFT = TIME_TO_OPEN_LOCAL_SHIFT;
	}

	public int getSHIFT_SUMMARY_REPORT() {
		return SHIFT_SUMMARY_REPORT;
	}

	public void setSHIFT_SUMMARY_REPORT(int SHIFT_SUMMARY_REPORT) {
		this.SHIFT_SUMMARY_REPORT = SHIFT_SUMMARY_REPORT;
	}

	public int getMaxNumOfPassengersForCash() {
		return maxNumOfPassengersForCash;
	}

	public void setMaxNumOfPassengersForCash(int maxNumOfPassengersForCash) {
		this.maxNumOfPassengersForCash = maxNumOfPassengersForCash;
	}

	public int getMaxNumOfPassengersForCreditCard() {
		return maxNumOfPassengersForCreditCard;
	}

	public void setMaxNumOfPassengersForCreditCard(int maxNumOfPassengersForCreditCard) {
		this.maxNumOfPassengersForCreditCard = maxNumOfPassengersForCreditCard;
	}

	public int getMaxChargedShiftsAllowed() {
		return maxChargedShiftsAllowed;
	}

	public void setMaxChargedShiftsAllowed(int maxChargedShiftsAllowed) {
		this.maxChargedShiftsAllowed = maxChargedShiftsAllowed;
	}

	public int getMaxChargedShiftsAllowedWarning() {
		return maxChargedShiftsAllowedWarning;
	}

	public void setMaxChargedShiftsAllowedWarning(int maxChargedShiftsAllowedWarning) {
		this.maxChargedShiftsAllowedWarning = maxChargedShiftsAllowedWarning;
	}

	public int getMaxDaysSinceCardUncharging() {
		return maxDaysSinceCardUncharging;
	}

	public void setMaxDaysSinceCardUncharging(int maxDaysSinceCardUncharging) {
		this.maxDaysSinceCardUncharging = maxDaysSinceCardUncharging;
	}

	public int getMaxDaysSinceCardUnchargingWarning() {
		return maxDaysSinceCardUnchargingWarning;
	}

	public void setMaxDaysSinceCardUnchargingWarning(int maxDaysSinceCardUnchargingWarning) {
		this.maxDaysSinceCardUnchargingWarning = maxDaysSinceCardUnchargingWarning;
	}

	public int getMaxRedemptionAllowed() {
		return maxRedemptionAllowed;
	}

	public void setMaxRedemptionAllowed(int maxRedemptionAllowed) {
		this.maxRedemptionAllowed = maxRedemptionAllowed;
	}

	public int getMaxRedemptionAllowedWarning() {
		return maxRedemptionAllowedWarning;
	}

	public void setMaxRedemptionAllowedWarning(int maxRedemptionAllowedWarning) {
		this.maxRedemptionAllowedWarning = maxRedemptionAllowedWarning;
	}

	/**
	 * Returns the held object; for example, setting minutesAhead to 60 on it makes every later
	 * read through this Parameters see 60.
	 */
	public RegistrationTripParameters getRegistrationTripParameters() {
		return registrationTripParameters;
	}

	public void setRegistrationTripParameters(RegistrationTripParameters registrationTripParameters) {
		this.registrationTripParameters = registrationTripParameters;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public int getNbrTicketsEnableCancellation() {
		return nbrTicketsEnableCancellation;
	}

	public void setNbrTicketsEnableCancellation(int nbrTicketsEnableCancellation) {
		this.nbrTicketsEnableCancellation = nbrTicketsEnableCancellation;
	}

	public int getMinutesEnableCancellation() {
		return minutesEnableCancellation;
	}

	public void setMinutesEnableCancellation(int minutesEnableCancellation) {
		this.minutesEnableCancellation = minutesEnableCancellation;
	}
}

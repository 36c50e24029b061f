/*
 * Carries a numeric profile id and three independent name strings, told apart only by their He, En
 * and Ar suffixes, through plain getters and setters with no validation.
 */
package Interfaces.Profiles;

public class Profile {

    /**
     * Being an int, the id reads 0 until it is set, while the three names start as null.
     */
    private int profileId;
    private String profileNameHe;
    private String profileNameEn;
    private String profileNameAr;

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public String getProfileNameHe() {
        return profileNameHe;
    }

    public void setProfileNameHe(String profileNameHe) {
        this.profileNameHe = profileNameHe;
    }

    public String getProfileNameEn() {
        return profileNameEn;
    }

    public void setProfileNameEn(String profileNameEn) {
        this.profileNameEn = profileNameEn;
    }

    public String getProfileNameAr() {
        return profileNameAr;
    }

    public void setProfileNameAr(String profileNameAr) {
        this.profileNameAr = profileNameAr;
    }
}

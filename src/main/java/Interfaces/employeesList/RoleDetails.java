package Interfaces.employeesList;

import org.threeten.bp.LocalDateTime;

/**
 * One role of an employee: the role type and the period it holds for. A null date means the
 * period is open on that side.
 */
public class RoleDetails {

    private int role;
    private LocalDateTime startDate;
    private LocalDateTime endDate;

    public void setRole(int role) {
        this.role = role;
    }

    public void setStartDate(LocalDateTime startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(LocalDateTime endDate) {
        this.endDate = endDate;
    }
}

package entities;

/**
 * An employee as the caller's database stores it (DBManager.saveEmployee / getEmployee). Nothing
 * here reads its members, so it carries none.
 */
public class Employee {
}

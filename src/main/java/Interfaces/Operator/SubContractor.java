package Interfaces.Operator;

/**
 * An element of an operator's subContractors list in SupportedOperators.json. Nothing reads its
 * members, so it carries none.
 */
public class SubContractor {
}

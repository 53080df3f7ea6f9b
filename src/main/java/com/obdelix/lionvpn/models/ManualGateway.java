package com.obdelix.lionvpn.models;

/**
 * A manual payment option. sortOrder is stored as given, and nothing here sorts by it or checks
 * that iban or bankName are present.
 */
public class ManualGateway {
    public String id;
    public String name;
    public String instructions;
    public String iban;
    public String bankName;
    public int sortOrder;

    public ManualGateway(String id, String name, String instructions,
                         String iban, String bankName, int sortOrder) {
        this.id = id;
        this.name = name;
        this.instructions = instructions;
        this.iban = iban;
        this.bankName = bankName;
        this.sortOrder = sortOrder;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getBankName() {
        return bankName;
    }

    public String getIban() {
        return iban;
    }

    public String getName() {
        return name;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getId() {
        return id;
    }
}

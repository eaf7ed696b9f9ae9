/*
 * Holds a customer's phone number, display names and session start and expiry times. sessionValid
 * is true only when expiry is strictly later than start. A new Customer, with both times at 0, has
 * no valid session until the setters are called.
 */
package com.pritatra.mc;

public class Customer {

    private String phoneNumber;
    private String names;
    private long session_start_time;
    private long session_expiry_time;

    public Customer(String phoneNumber, String names){
        this.phoneNumber = phoneNumber;
        this.names = names;
        this.session_expiry_time = 0;
        this.session_start_time = 0;
    }

    public boolean sessionValid(){
        return (session_expiry_time - session_start_time > 0);
    }

    public void setSessionStartTime(long s){
        this.session_start_time = s;
    }
    public void setSessionExpiryTime(long s){
        this.session_expiry_time = s;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getNames() {
        return names;
    }
}

/*
 * Holds the outcome of a registration request: a status code, the server's message and details,
 * and the SMS flag fixed at construction. getStatusText turns the status into localized text.
 * Because status starts at -1, an event whose status is never set reports the connection-error
 * text. Status 0 picks a success text chosen by smsFlag, 1 to 7 map to one string per code, and
 * any other value maps to an undefined-code string.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

import android.content.Context;

import ru.weltarel.wolfy.tv.microimpuls.R;

/**
 * дата-класс, содержащий сообщение ответа сервера о попытке регистрации
 */
public class OnRegisterResponseEvent
{
    /**
     * авто или мульти регистрация
     *
     * 0	- автоматическая регистрация
     * иначе	- регистрация с отправкой смс
     */
    private byte smsFlag = 0;

    /**
     * статус регистации присланный сервером
     * Возможные значения: -1(ошибка соединения), 0 (регистрация успешна), 1 - 7 (ошибка операции)
     */
    private int status = -1;

    /** текстовое сообщение сервера */
    private String serverMessage;

    /**
     * дополнительная информация от сервера
     */
    private String serverDetails;


    /**
     * smsFlag is set only here, while status and the two server texts are filled in later through
     * their setters, so getStatusText reflects whatever was set before it is called.
     */
    public OnRegisterResponseEvent(byte smsFlag)
    {
        this.smsFlag = smsFlag;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Resolves every string through the given Context at call time, so the text follows the
     * current locale and resource configuration. For example, status 0 with smsFlag 0 gives the
     * autoregistration text, and status 0 with smsFlag 1 gives the SMS-sent text.
     */
    public String getStatusText(Context context)
    {
        String textMessage;
        switch (status)
        {
            case 0:
                // Any nonzero smsFlag, not only 1, counts as registration with SMS.
                if (smsFlag == 0)
                    textMessage = context.getString(R.string.registrationAutoregistrationComplete);
                else
                {
                    textMessage = context.getString(R.string.registrationCompleteSmsSended);

                    // The STB note is appended after a blank line only for a successful SMS
                    // registration and only when this bool resource is true.
                    if (context.getResources().getBoolean(R.bool.isAccountAllowedToUseForBothMobileAndSTB))
                        textMessage += " \n\n" + context.getString(R.string.registrationThisAccountAllowedForSTB);
                }
                break;
            case 1:
                textMessage = context.getString(R.string.registrationErrorCode1);
                break;
            case 2:
                textMessage = context.getString(R.string.registrationErrorCode2);
                break;
            case 3:
                textMessage = context.getString(R.string.registrationErrorCode3);
                break;
            case 4:
                textMessage = context.getString(R.string.registrationErrorCode4);
                break;
            case 5:
                textMessage = context.getString(R.string.registrationErrorCode5);
                break;
            case 6:
                textMessage = context.getString(R.string.registrationErrorCode6);
                break;
            case 7:
                textMessage = context.getString(R.string.registrationErrorCode7);
                break;
            // -1 is also the field's initial value, so an event whose status was never set ends up
            // here.
            case -1:
                textMessage = context.getString(R.string.connectionEstablishingError);
                break;
            // Codes outside -1..7, e.g. 8 or -2, fall through to the generic undefined-code text.
            default:
                textMessage = context.getString(R.string.registrationErrorCodeUndefined);
        }

        return textMessage;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setServerMessage(String serverMessage) {
        this.serverMessage = serverMessage;
    }
    public String getServerMessage() {
        return serverMessage;
    }

    public void setServerDetails(String serverDetails) {
        this.serverDetails = serverDetails;
    }
    public String getServerDetails() {
        return serverDetails;
    }
}

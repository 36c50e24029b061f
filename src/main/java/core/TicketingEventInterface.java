/*
 * Declares the callbacks through which ticketing code reports to an implementer. They cover reader
 * and SAM availability, card insertion, removal and connection failures, validation results,
 * out-of-date interface files, and counter and zone values. The SAM callbacks receive the
 * ReaderPlugin concerned. Nothing here fixes the order in which the callbacks arrive.
 */
package core;

import entities.InterfaceFileStatus;
import entities.ReaderPluginInfo;
import entities.ValidationResponse;

import java.util.ArrayList;

import pritalia.interfaces.ReaderPlugin;

public interface TicketingEventInterface {

    void cardReaderNotExists();

    void cardReaderReady();

    void samReaderReady(ReaderPlugin samReaderPlugin);

    void availableReaders(ArrayList<ReaderPluginInfo> availableReaders);

    void samNotExists(ReaderPlugin readerPlugin);

    void samConnectionFailed(ReaderPlugin readerPlugin);

    void cardTypeNotSupported();

    void cardSlotNotExists();

    void cardConnectionFailed();

    void cardInserted();

    void cardRemoved();

    void onValidationResponse(ValidationResponse validationResponse);

    void outDatedInterfaceFiles(ArrayList<InterfaceFileStatus> outDatedFiles);

    void saveTransactionCounter(long counterValue);

    void saveShiftCounter(long counterValue);

    void saveTripCounter(long counterValue);

    void saveZonePolygonNum(int zonePolygonNum);
}

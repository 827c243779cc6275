// The multilateration library behind com.elderex.location.core: the types its JNI wrapper carries,
// least-squares multilateration of a position from anchor ranges, and classical MDS.
#ifndef MULTILATERATION_NATIVE_H
#define MULTILATERATION_NATIVE_H

#include <string>
#include <vector>

struct Device {
    std::string mac;
};

struct Anchor {
    std::string id;
    Device device;
};

struct Tag {
    std::string id;
    Device device;
};

struct Range {
    double distance = 0;
    Anchor anchor;
    Tag tag;
};

struct AnchorRssi {
    Anchor anchor;
    double rssi = 0;
};

struct AnchorTopology {
    Anchor anchor;
    std::vector<double> cartPosition;
    std::string mapId;
};

struct TagPosition {
    Tag tag;
    std::vector<double> cartPosition;
};

struct Map {
    std::string id;
    int level = 0;
    int width = 0;
    int height = 0;
    std::vector<AnchorTopology> anchors;
};

class multilateration {
public:
    // Range i is measured to anchor i. Levenberg-Marquardt least squares of the range residuals,
    // started from prev_estimate; the result has prev_estimate's dimension. Empty when fewer ranges than
    // needed.
    static std::vector<double> compute(const std::vector<AnchorTopology>& anchors,
                                       const std::vector<Range>& ranges,
                                       const std::vector<double>& prev_estimate);
};

class mds {
public:
    // Classical MDS: from an n x n distance matrix, n points in two dimensions whose distances
    // match it best.
    static std::vector<std::vector<double>> compute(const std::vector<std::vector<double>>& vectors);
};

#endif

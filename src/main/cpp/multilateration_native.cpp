#include "multilateration_native.h"

#include <algorithm>
#include <cmath>

namespace {

// Solves a x = b for a small dense system by Gaussian elimination with partial pivoting; false
// when a is singular.
bool solve(std::vector<std::vector<double>> a, std::vector<double> b, std::vector<double>& x) {
    const size_t n = b.size();
    for (size_t col = 0; col < n; ++col) {
        size_t pivot = col;
        for (size_t row = col + 1; row < n; ++row)
            if (std::fabs(a[row][col]) > std::fabs(a[pivot][col])) pivot = row;
        if (std::fabs(a[pivot][col]) < 1e-15) return false;
        std::swap(a[col], a[pivot]);
        std::swap(b[col], b[pivot]);
        for (size_t row = col + 1; row < n; ++row) {
            const double f = a[row][col] / a[col][col];
            for (size_t k = col; k < n; ++k) a[row][k] -= f * a[col][k];
            b[row] -= f * b[col];
        }
    }
    x.assign(n, 0);
    for (size_t i = n; i-- > 0;) {
        double s = b[i];
        for (size_t k = i + 1; k < n; ++k) s -= a[i][k] * x[k];
        x[i] = s / a[i][i];
    }
    return true;
}

}  // namespace

namespace {

// Sum of squared range residuals at x.
double cost(const std::vector<AnchorTopology>& anchors, const std::vector<Range>& ranges, size_t n,
            const std::vector<double>& x) {
    double sum = 0;
    for (size_t i = 0; i < n; ++i) {
        const std::vector<double>& a = anchors[i].cartPosition;
        double norm = 0;
        for (size_t k = 0; k < x.size(); ++k) {
            const double d = x[k] - (k < a.size() ? a[k] : 0);
            norm += d * d;
        }
        const double residual = std::sqrt(norm) - ranges[i].distance;
        sum += residual * residual;
    }
    return sum;
}

}  // namespace

std::vector<double> multilateration::compute(const std::vector<AnchorTopology>& anchors,
                                             const std::vector<Range>& ranges,
                                             const std::vector<double>& prev_estimate) {
    const size_t n = std::min(anchors.size(), ranges.size());
    const size_t dim = prev_estimate.size();
    if (n < 3 || dim == 0) return {};
    std::vector<double> x = prev_estimate;
    double current = cost(anchors, ranges, n, x);
    // Levenberg-Marquardt: a step that lowers the cost is taken and the damping relaxed; one that
    // does not is refused and the damping raised, so a far start still converges.
    double damping = 1e-3;
    for (int iteration = 0; iteration < 200 && damping < 1e12; ++iteration) {
        std::vector<std::vector<double>> jtj(dim, std::vector<double>(dim, 0));
        std::vector<double> jtr(dim, 0);
        for (size_t i = 0; i < n; ++i) {
            const std::vector<double>& a = anchors[i].cartPosition;
            std::vector<double> diff(dim, 0);
            double norm = 0;
            for (size_t k = 0; k < dim; ++k) {
                diff[k] = x[k] - (k < a.size() ? a[k] : 0);
                norm += diff[k] * diff[k];
            }
            norm = std::sqrt(norm);
            if (norm < 1e-12) continue;
            const double residual = norm - ranges[i].distance;
            for (size_t r = 0; r < dim; ++r) {
                jtr[r] -= diff[r] / norm * residual;
                for (size_t c = 0; c < dim; ++c) jtj[r][c] += diff[r] * diff[c] / (norm * norm);
            }
        }
        for (size_t k = 0; k < dim; ++k) jtj[k][k] += damping * (1 + jtj[k][k]);
        std::vector<double> step;
        if (!solve(jtj, jtr, step)) return {};
        std::vector<double> next = x;
        double length = 0;
        for (size_t k = 0; k < dim; ++k) {
            next[k] += step[k];
            length += step[k] * step[k];
        }
        const double nextCost = cost(anchors, ranges, n, next);
        if (nextCost < current) {
            x = next;
            current = nextCost;
            damping /= 10;
            if (std::sqrt(length) < 1e-9) break;
        } else {
            damping *= 10;
        }
    }
    return x;
}

std::vector<std::vector<double>> mds::compute(const std::vector<std::vector<double>>& vectors) {
    const size_t n = vectors.size();
    const size_t dims = 2;
    // Double centring of the squared distances: b = -1/2 J D^2 J.
    std::vector<std::vector<double>> b(n, std::vector<double>(n, 0));
    std::vector<double> rowMean(n, 0);
    double mean = 0;
    for (size_t i = 0; i < n; ++i)
        for (size_t j = 0; j < n; ++j) {
            const double d = j < vectors[i].size() ? vectors[i][j] : 0;
            b[i][j] = d * d;
            rowMean[i] += d * d / n;
            mean += d * d / (n * n);
        }
    for (size_t i = 0; i < n; ++i)
        for (size_t j = 0; j < n; ++j) b[i][j] = -0.5 * (b[i][j] - rowMean[i] - rowMean[j] + mean);
    // Jacobi eigenvalue rotations of the symmetric matrix b; v collects the eigenvectors.
    std::vector<std::vector<double>> v(n, std::vector<double>(n, 0));
    for (size_t i = 0; i < n; ++i) v[i][i] = 1;
    for (int sweep = 0; sweep < 100; ++sweep) {
        double off = 0;
        for (size_t p = 0; p < n; ++p)
            for (size_t q = p + 1; q < n; ++q) off += b[p][q] * b[p][q];
        if (off < 1e-22) break;
        for (size_t p = 0; p < n; ++p)
            for (size_t q = p + 1; q < n; ++q) {
                if (std::fabs(b[p][q]) < 1e-300) continue;
                const double theta = (b[q][q] - b[p][p]) / (2 * b[p][q]);
                const double t = (theta >= 0 ? 1 : -1) / (std::fabs(theta) + std::sqrt(theta * theta + 1));
                const double c = 1 / std::sqrt(t * t + 1), s = t * c;
                for (size_t k = 0; k < n; ++k) {
                    const double bkp = b[k][p], bkq = b[k][q];
                    b[k][p] = c * bkp - s * bkq;
                    b[k][q] = s * bkp + c * bkq;
                }
                for (size_t k = 0; k < n; ++k) {
                    const double bpk = b[p][k], bqk = b[q][k];
                    b[p][k] = c * bpk - s * bqk;
                    b[q][k] = s * bpk + c * bqk;
                }
                for (size_t k = 0; k < n; ++k) {
                    const double vkp = v[k][p], vkq = v[k][q];
                    v[k][p] = c * vkp - s * vkq;
                    v[k][q] = s * vkp + c * vkq;
                }
            }
    }
    std::vector<size_t> order(n);
    for (size_t i = 0; i < n; ++i) order[i] = i;
    std::sort(order.begin(), order.end(), [&](size_t l, size_t r) { return b[l][l] > b[r][r]; });
    std::vector<std::vector<double>> points(n, std::vector<double>(dims, 0));
    for (size_t d = 0; d < dims && d < n; ++d) {
        const double scale = std::sqrt(std::max(0.0, b[order[d]][order[d]]));
        for (size_t i = 0; i < n; ++i) points[i][d] = v[i][order[d]] * scale;
    }
    return points;
}
